/*
 * A ViewPager that can play a hint: it fake-drags by ANIM_DISTANCE, waits, then drags back by the
 * same amount. Any touch reaching the pager cancels the hint and ends the drag. The running
 * animator set lives in a field so that end, cancel and touch handling all reset the same state.
 */
package cat.face.android.newchat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent
import cat.face.core.animation.AnimConfig
import cat.face.core.util.DimensUtil
import cat.face.core.util2.runOnPreDraw

class NewChatViewPager : ViewPager {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Non-null only while a hint is playing; cleared on end or cancel.
     */
    private var fakeSwipeAnimator: AnimatorSet? = null

    fun showFakeSwipe() {
        runOnPreDraw {
            beginFakeDrag()
            val distance = ANIM_DISTANCE
            fakeSwipeAnimator = AnimatorSet().apply {
                // 300 ms forward, then a 500 ms ValueAnimator with no listeners acting as a pause,
                // then 300 ms back, so the net offset returns to zero.
                playSequentially(
                        createPagerAnimator(distance),
                        ValueAnimator.ofInt(0, 1).setDuration(500),
                        createPagerAnimator(-distance)
                )
            }
            fakeSwipeAnimator?.addListener(object: AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // cancel() delivers onAnimationCancel and then onAnimationEnd, so this body
                    // can run twice; the check keeps endFakeDrag from being called without an
                    // active drag.
                    if (isFakeDragging) {
                        endFakeDrag()
                    }
                    fakeSwipeAnimator = null
                }
                override fun onAnimationCancel(animation: Animator) {
                    onAnimationEnd(animation)
                }
            })
            fakeSwipeAnimator?.start()
            true
        }
    }

    private fun cancelFakeSwipe() {
        if (fakeSwipeAnimator != null) {
            fakeSwipeAnimator?.cancel()
            fakeSwipeAnimator = null
        }
        if (isFakeDragging) {
            endFakeDrag()
        }
    }

    private fun createPagerAnimator(distance: Float): Animator {
        val animator = ObjectAnimator.ofFloat(0f, 1f)
        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            // Each animator gets its own listener, so each tracks its own progress from 0.
            private var lastPosition = 0f
            // Drags the pager by the change since the previous frame, scaled to the distance
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val position = animation.animatedValue as Float
                val positionDelta = position - lastPosition
                lastPosition = position
                if (isFakeDragging) {
                    // With progress going from 0 to 0.25, the pager is dragged by -0.25 ×
                    // distance; a full run sums to -distance.
                    fakeDragBy(-positionDelta * distance)
                }
            }
        })
        animator.interpolator = AnimConfig.defaultInterpolator()
        animator.duration = 300
        return animator
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // Both touch paths cancel, so a user gesture never competes with the fake drag.
        cancelFakeSwipe()
        return super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        cancelFakeSwipe()
        return super.onTouchEvent(event)
    }

    companion object {
        val ANIM_DISTANCE = DimensUtil.dp(48f)
    }
}
