/*
 * Draws a tap-to-focus indicator over a CameraView from two ImageViews that are created on first
 * use and then reused. showAt centres both rings on the tap, starts the outer ring at 1.5x and
 * shrinks it to 1x. Only when that ends do both rings wait and fade out. reset cancels what is
 * running and hides the rings; showAt calls it first, so a second quick tap restarts the
 * animation.
 */
package cat.face.camera

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * Shows the focus rings where the preview was tapped: the outer ring shrinks onto the inner one,
 * then both fade out.
 */
class CameraFocusViewController(private val cameraView: CameraView) {
    private var innerCircle: ImageView? = null
    private var outerCircle: ImageView? = null

    fun reset() {
        listOf(innerCircle, outerCircle).forEach {
            it?.animate()?.cancel()
            it?.visibility = View.GONE
        }
    }

    fun showAt(x: Int, y: Int) {
        // Added on first use, so the rings are drawn over the preview added before them
        val inner = innerCircle ?: addCircle(R.drawable.focus_in_circle).also { innerCircle = it }
        val outer = outerCircle ?: addCircle(R.drawable.focus_out_circle).also { outerCircle = it }
        reset()
        for (circle in listOf(inner, outer)) {
            // Subtracting half the drawable size centres the ring on the tap: a 100px ring tapped
            // at x=300 gets translationX 250.
            circle.translationX = x - circle.drawable.intrinsicWidth / 2f
            circle.translationY = y - circle.drawable.intrinsicHeight / 2f
            circle.alpha = 1f
            circle.visibility = View.VISIBLE
        }
        outer.scaleX = 1.5f
        outer.scaleY = 1.5f
        // The start delay is set back to 0 because the view's animator keeps the fade's delay from
        // the previous tap.
        outer.animate().setStartDelay(0).scaleX(1f).scaleY(1f).setDuration(ANIMATION_DURATION).withEndAction {
            for (circle in listOf(inner, outer)) {
                // Each fade waits ANIMATION_DURATION and then runs for ANIMATION_DURATION, so both
                // rings are gone 600 ms after the tap.
                circle.animate().alpha(0f).setStartDelay(ANIMATION_DURATION).setDuration(ANIMATION_DURATION)
                    .withEndAction { circle.visibility = View.GONE }
            }
        }
    }

    private fun addCircle(drawable: Int) = ImageView(cameraView.context).apply {
        setImageResource(drawable)
        visibility = View.GONE
        cameraView.addView(this, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
    }

    companion object {
        private const val ANIMATION_DURATION = 200L
    }
}
