/*
 * An ImageView with a circular accent ripple that can be shown or hidden with an animated scale,
 * fade and slide. `isVisibleFlag` records the last requested state, so a repeated call returns at
 * once. A call that reverses direction cancels the running animation and animates from the current
 * values.
 */
package cat.face.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import cat.face.android.R
import cat.face.core.animation.AnimConfig

/**
 * Fab-like ImageView
 * All show/hide methods are no-op if widget is already in desired state
 */
class FCFab @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        ImageView(context, attrs, defStyleAttr) {

    init {
        setBackgroundResource(R.drawable.accent_ripple_circle)
    }

    /**
     * Starts true, matching a view that is initially at full scale and alpha. It records the
     * request, not whether an animation has finished.
     */
    private var isVisibleFlag = true

    fun show() {
        if (isVisibleFlag) return
        isVisibleFlag = true

        // Stops a hide still in progress so its property changes do not fight the new ones.
        animate().cancel()
        animate()
                .setInterpolator(AnimConfig.defaultInterpolator())
                .setDuration(AnimConfig.defaultDuration())
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .translationY(0f)
                .start()
    }

    /**
     * Slides down by the view's height plus its bottom margin. With height 56 and margin 16 the
     * shift is 72px. Null layout params count as margin 0, and params of another type fail the
     * cast.
     */
    fun hide() {
        if (!isVisibleFlag) return
        isVisibleFlag = false

        animate().cancel()
        animate()
                .setInterpolator(AnimConfig.defaultInterpolator())
                .setDuration(AnimConfig.defaultDuration())
                .scaleX(0f)
                .scaleY(0f)
                .alpha(0f)
                .translationY(height.toFloat() + ((layoutParams as ViewGroup.MarginLayoutParams?)?.bottomMargin ?: 0))
                .start()
    }
}
