package cat.face.android.textprocessor

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import cat.face.core.util.KeyboardUtils
import cat.face.emoji.EmojiDetector
import cat.face.links.LinkParser
import cat.face.links.handlers.UrlHandler
import cat.face.links.spans.LinkSpan

/**
 * Shared entry point for text post-processing (emoji detection, link detection).
 */
@SuppressLint("StaticFieldLeak")
object FCTextProcessor {

    /**
     * Spans only capture these callbacks, so a click reads the context when it happens; links
     * created before init do nothing when tapped.
     */
    private val parser = LinkParser(FCUrlHandler({ onUrlClick(it) }, { onUrlLongClick(it) }))

    private var context: Context? = null
    private var linkCopiedResId = 0
    private var inited = false

    fun init(context: Context, linkCopiedResId: Int) {
        // Only the first call takes effect; later calls cannot replace the context or the toast
        // message resource.
        if (inited) return
        inited = true
        this.context = context
        this.linkCopiedResId = linkCopiedResId
    }

    /**
     * Runs linkification if [links] is `true`.
     * Returns the original sequence unchanged for null/blank input.
     */
    fun processText(input: CharSequence?, emoji: Boolean, links: Boolean): CharSequence? {
        if (input == null || input.isBlank()) return input
        return if (links) parser.linkify(input) else input
    }

    /**
     * True only when the text consists solely of emoji; false for null input.
     */
    fun isEmojiOnly(input: CharSequence?): Boolean =
        input != null && EmojiDetector.isEmojiOnly(input)

    private fun onUrlClick(url: String) {
        try {
            val uri = if (url.startsWith("https://") || url.startsWith("http://")) {
                Uri.parse(url)
            } else {
                Uri.parse("http://$url")
            }
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                // Required when the stored context is not an Activity, since starting an activity
                // from such a context needs a new task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context?.startActivity(intent)
        } catch (_: Exception) {
            // Failures to open the URL are silently ignored.
        }
    }

    private fun onUrlLongClick(url: String) {
        try {
            // Before init, the non-null assertion throws and the catch turns the long click into a
            // no-op.
            KeyboardUtils.copy(context!!, url)
            Toast.makeText(context!!, linkCopiedResId, Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
        }
    }

    /**
     * App-specific UrlHandler: wires click actions to the spans created by LinkParser.
     */
    private class FCUrlHandler(
        val onClick: (String) -> Unit,
        val onLongClick: (String) -> Unit
    ) : UrlHandler() {
        override fun createSpan(url: String): Any? =
            LinkSpan(url, onClick = onClick, onLongClick = onLongClick)
    }
}
