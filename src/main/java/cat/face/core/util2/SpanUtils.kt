/*
 * Wraps text in a SpannableString with one foreground color across its whole length.
 */
package cat.face.core.util2

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan

/**
 * Apply color for current sequence
 */

fun CharSequence.colorize(color: Int): CharSequence {
    val spannable = SpannableString(this)
    // Exclusive bounds mean text inserted at either edge is not colored.
    spannable.setSpan(ForegroundColorSpan(color), 0, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    return spannable
}
