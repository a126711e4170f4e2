/*
 * Finds web URLs in text with the platform autolink pattern and wraps a matched url in a plain
 * LinkSpan.
 */
package cat.face.links.handlers

import android.support.v4.util.PatternsCompat
import cat.face.links.spans.LinkSpan
import java.util.regex.Pattern

open class UrlHandler : NotOverlappingLinkHandler(urlPattern) {

    override fun contains(text: CharSequence): Boolean {
        // Empty text, or text with no dot, returns false before the regex runs.
        return text.isNotEmpty() && text.contains('.') && urlPattern.matcher(text).find()
    }

    override fun createSpan(url: String): Any? {
        return LinkSpan(url)
    }

    companion object {
        val urlPattern: Pattern = PatternsCompat.AUTOLINK_WEB_URL!!
    }

}
