/*
 * A rounded feed card for an ad slot. It sizes itself full-width and content-high and takes the
 * feed corner radius. It then inflates its layout into itself and exposes three text views for
 * callers to fill.
 */
package cat.face.android.feed

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import cat.face.RoundedFrameLayout
import cat.face.android.R

class FeedAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RoundedFrameLayout(context, attrs, defStyleAttr) {

    val message: TextView
    val primaryButton: TextView
    val secondaryButton: TextView

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setCornersRadius(context.resources.getDimension(R.dimen.feed_corner_radius))
        // Attaching to this view makes the inflated children its own, so the lookups below find
        // them; they must run after this.
        LayoutInflater.from(context).inflate(R.layout.view_feed_ad, this, true)

        message = findViewById(R.id.tv_message)
        primaryButton = findViewById(R.id.tv_primary)
        secondaryButton = findViewById(R.id.tv_secondary)
    }
}
