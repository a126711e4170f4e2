/*
 * Shows and hides a FrameLayout by animating scale and alpha between 1 and 0. isVisibleFlag makes
 * repeated calls in the same direction do nothing, and hideNow jumps straight to the hidden state
 * without animating.
 */
package cat.face.android.messages

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import cat.face.core.animation.AnimConfig

class ScrollDownButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
  /**
   * It starts as true, so the first show() on a new button returns at once.
   */
  private var isVisibleFlag = true

  fun show() {
    if (isVisibleFlag) return
    isVisibleFlag = true
    animate().cancel()
    animate().setInterpolator(AnimConfig.defaultInterpolator())
        .setDuration(AnimConfig.defaultDuration())
        .scaleX(1f)
        .scaleY(1f)
        .alpha(1f)
        .start()
  }

  fun hide() {
    if (!isVisibleFlag) return
    isVisibleFlag = false
    animate().cancel()
    animate().setInterpolator(AnimConfig.defaultInterpolator())
        .setDuration(AnimConfig.defaultDuration())
        .scaleX(0f)
        .scaleY(0f)
        .alpha(0f)
        .start()
  }

  fun hideNow() {
    isVisibleFlag = false
    // Cancelling first keeps a running animation from overwriting the values set below.
    animate().cancel()
    scaleX = 0f
    scaleY = 0f
    alpha = 0f
  }
}
