/*
 * Full-screen activity that shows an EditorScreen, acts as its delegate and passes the optional
 * layers extra to runAppInit on create. Only save hands data back, as a RESULT_OK result carrying
 * the layers extra; openCamera just closes, and every other editor callback is ignored.
 */
package io.ellato.sdk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

class StickerEditorActivity : AppCompatActivity(), EditorScreen.Delegate {

    companion object {

        fun intent(act: Activity, layers: String?): Intent {
            return Intent(act, StickerEditorActivity::class.java).apply {
                // With no layers the extra is omitted, and onCreate then passes an empty string.
                layers?.let { putExtra("layers", it) }
            }
        }
    }

    /**
     * Get the web view used for editing
     */
    private val editorView: EditorScreen
            by lazy { EditorScreen(this, this) }

    override fun openCamera() {
        // No result is set, so the caller sees RESULT_CANCELED.
        finish()
    }

    override fun save(layers: String) {
        val data = Intent().apply {
            putExtra("layers", layers)
        }
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(editorView)
        editorView.runAppInit(intent.getStringExtra("layers") ?: "")
    }

    override fun saveLayers(layers: String) {
        // noop
    }

    override fun onStickerRenderCompleted() {
        //noop
    }

    override fun onStickerRenderError() {
        // noop
    }

    override fun shareSticker(dataUrl: String) {
        // noop
    }

    override fun shareTelegramStickers(key: String) {
        // noop
    }
}
