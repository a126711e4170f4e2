/*
 * Builds a fixed-height bar as a FrameLayout of four overlaid children: a navigation ImageView
 * pinned to the start, an option ImageView pinned to the end, a vertical column holding the title
 * and subtitle, and a one-dp line along the bottom. The column spans the full width but is inset
 * by one icon's width on each side. The icons, the subtitle and the line are shown only while they
 * have content or are switched on, and each setter changes visibility together with content. The
 * title and navigation icon can also come from layout attributes, read once at construction.
 */
package cat.face.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cat.face.core.util2.fetchAccentColor
import cat.face.core.util2.withAlpha

/**
 * A 56dp bar: navigation icon at the start, option icon at the end, title and subtitle between
 * them and an optional separator line at the bottom. Icons stay hidden until set.
 */
class FaceCatToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val navigationView = ImageView(context)
    private val optionView = ImageView(context)
    private val titles = LinearLayout(context)
    private val titleView = TextView(context)
    private val subtitleView = TextView(context)
    private val separator = View(context)

    init {
        // One size serves as the bar height and as both icon squares, so each icon's tap area is a
        // square as tall as the bar.
        val size = DimenUtils.dp(56)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, size)

        navigationView.scaleType = ImageView.ScaleType.CENTER
        navigationView.visibility = View.GONE
        addView(navigationView, LayoutParams(size, size, Gravity.START or Gravity.CENTER_VERTICAL))

        optionView.scaleType = ImageView.ScaleType.CENTER
        optionView.visibility = View.GONE
        addView(optionView, LayoutParams(size, size, Gravity.END or Gravity.CENTER_VERTICAL))

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        titleView.typeface = Fonts.getMontserratSemiBold(context)
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        subtitleView.typeface = Fonts.getMontserratRegular(context)
        subtitleView.visibility = View.GONE
        // Both lines are single-line and end in an ellipsis, so a long title is cut rather than
        // wrapping past the bar's height.
        for (view in arrayOf(titleView, subtitleView)) {
            view.setSingleLine()
            view.ellipsize = TextUtils.TruncateAt.END
            titles.addView(view)
        }
        titles.orientation = LinearLayout.VERTICAL
        titles.gravity = Gravity.CENTER_VERTICAL
        // The margins equal the icon size and stay even while an icon is GONE, so the text keeps
        // the same place whether or not icons are set.
        addView(titles, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            leftMargin = size
            rightMargin = size
        })

        separator.setBackgroundColor(FaceCatColors.placeholder)
        separator.visibility = View.GONE
        // Added last with BOTTOM gravity, the separator is drawn over the other children along the
        // bar's bottom edge.
        addView(separator, LayoutParams(LayoutParams.MATCH_PARENT, DimenUtils.dp(1), Gravity.BOTTOM))

        // android:title and android:navigationIcon in a layout set the title and navigation icon.
        val array = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.title, android.R.attr.navigationIcon))
        // An absent attribute yields null from both reads: the title view then shows no text, and
        // setNavigationIcon keeps the navigation view hidden.
        setTitle(array.getString(0))
        setNavigationIcon(array.getDrawable(1))
        array.recycle()
    }

    fun setNavigationIcon(icon: Drawable?) {
        navigationView.setImageDrawable(icon)
        // A GONE view takes no touches, so a click listener set before the icon cannot fire on an
        // empty area.
        navigationView.visibility = if (icon == null) View.GONE else View.VISIBLE
    }

    fun setNavigationClickListener(listener: (View) -> Unit) {
        navigationView.setOnClickListener(listener)
    }

    fun setNavigationIconColorFilter(color: Int) {
        navigationView.setColorFilter(color)
    }

    fun setOptionIcon(icon: Drawable?) {
        optionView.setImageDrawable(icon)
        optionView.visibility = if (icon == null) View.GONE else View.VISIBLE
    }

    fun setOptionClickListener(listener: (View) -> Unit) {
        optionView.setOnClickListener(listener)
    }

    fun setOptionIconColorFilter(color: Int) {
        optionView.setColorFilter(color)
    }

    fun setSeparatorVisible(visible: Boolean) {
        separator.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setTitle(title: String?) {
        titleView.text = title
    }

    fun setTitleColor(color: Int) {
        titleView.setTextColor(color)
    }

    /**
     * An empty subtitle hides its line; with animate a new subtitle fades in.
     */
    fun setSubtitle(subtitle: String?, animate: Boolean) {
        subtitleView.text = subtitle
        // Null and "" both count as no subtitle, which leaves the title alone in the vertically
        // centred column.
        subtitleView.visibility = if (subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
        if (animate && !subtitle.isNullOrEmpty()) {
            // Alpha is reset to 0 before each fade, so a repeated call restarts the fade from
            // fully transparent.
            subtitleView.alpha = 0f
            subtitleView.animate().alpha(1f)
        }
    }

    fun setSubtitleColor(color: Int) {
        subtitleView.setTextColor(color)
    }

    /** The titles fade in as a header under the bar collapses, and with them a backdrop in the accent colour. */
    fun setTitlesAlpha(alpha: Float) {
        titles.alpha = alpha
        // The same alpha drives both the titles and the backdrop colour, so the text and the
        // accent fill fade in together.
        setBackgroundColor(context.fetchAccentColor().withAlpha(alpha))
    }
}
