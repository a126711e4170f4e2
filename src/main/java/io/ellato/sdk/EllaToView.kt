package io.ellato.sdk

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import cat.face.core.util2.toActivitySafe
import com.facebook.drawee.view.SimpleDraweeView

/**
 * The avatar made from a selfie: shows the sticker of the current layers. A click opens the editor
 * for them, or the camera while there are none; the host starts the given intents for a result and
 * hands the results back to [handleCameraResult] and [handleEditorResult].
 */
class EllaToView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Told by the camera when it asks for, gets or is refused the camera permission.
         */
        var listener: Listener? = null
    }

    interface Listener {
        fun onCameraPermissionRequest()
        fun onCameraPermissionGranted()
        fun onCameraPermissionDenied()
    }

    /**
     * The layers the avatar is made of.
     */
    class EllatoState private constructor(private val layers: String) {

        fun toLayers(): String = layers

        companion object {
            fun fromLayers(layers: String?): EllatoState? = layers?.let { EllatoState(it) }
        }
    }

    private val avatarSize = resources.getDimensionPixelSize(R.dimen.ellaToAvatarSize)
    private val avatarView = SimpleDraweeView(context)

    private var onStateChangeListener: ((EllatoState?) -> Unit)? = null
    private var onCameraIntent: ((Intent) -> Unit)? = null
    private var onEditorIntent: ((Intent) -> Unit)? = null

    /**
     * Setting it shows its sticker; only results from the camera and the editor are told to the
     * state listener.
     */
    var ellatoState: EllatoState? = null
        set(value) {
            field = value
            avatarView.setImageURI(value?.toLayers()?.createStickerUri(avatarSize))
        }

    init {
        addView(avatarView, LayoutParams(avatarSize, avatarSize, Gravity.CENTER))
        setOnClickListener {
            if (ellatoState == null) openCamera() else openEditor()
        }
    }

    fun setOnStateChangeListener(listener: (EllatoState?) -> Unit) {
        onStateChangeListener = listener
    }

    fun setOnCameraIntent(listener: (Intent) -> Unit) {
        onCameraIntent = listener
    }

    fun setOnEditorIntent(listener: (Intent) -> Unit) {
        onEditorIntent = listener
    }

    fun openCamera() {
        context.toActivitySafe()?.let { onCameraIntent?.invoke(CameraActivity.intent(it, ellatoState?.toLayers())) }
    }

    fun openEditor() {
        context.toActivitySafe()?.let { onEditorIntent?.invoke(StickerEditorActivity.intent(it, ellatoState?.toLayers())) }
    }

    fun handleCameraResult(data: Intent?) {
        changeState(data?.getStringExtra("layers"))
    }

    fun handleEditorResult(data: Intent?) {
        changeState(data?.getStringExtra("layers"))
    }

    private fun changeState(layers: String?) {
        if (layers != null) {
            ellatoState = EllatoState.fromLayers(layers)
            onStateChangeListener?.invoke(ellatoState)
        }
    }
}
