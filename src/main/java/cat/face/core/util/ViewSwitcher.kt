/*
 * Shows one view of a fixed array at a time, switching between them with a subclass-supplied
 * animation. While an animation runs, at most one further request is queued. The outgoing view is
 * not hidden here; the animation from createAnimator must handle that.
 */
package cat.face.core.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

abstract class ViewSwitcher(
    private val views: Array<View>,
    defaultVisible: Int
) {
    private var currentVisible = defaultVisible
    private var queuedVisible = -1
    private var animationInProgress = false

    /**
     * A defaultVisible outside the array leaves every view GONE, and the first switchTo then shows
     * its target without animation.
     */
    init {
        for ((index, view) in views.withIndex()) {
            view.visibility =
                if (index != defaultVisible) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
        }
    }

    fun switchTo(index: Int) {
        if (index == currentVisible) {
            queuedVisible = -1
            return
        }

        // Only the latest request is kept: with views 0..2 showing 0, switchTo(1) starts,
        // switchTo(2) queues 2, then switchTo(1) clears the queue because currentVisible is
        // already 1.
        if (animationInProgress) {
            queuedVisible = index
            return
        }

        if (currentVisible !in views.indices) {
            // No view is shown yet, so there is none to animate from.
            views[index].visibility = View.VISIBLE
            currentVisible = index
            return
        }

        prepareNextView(views[index])
        val animator = createAnimator(views[currentVisible], views[index])

        animator.addListener(
            object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    animationInProgress = false

                    if (queuedVisible >= 0) {
                        switchTo(queuedVisible)
                    }

                    queuedVisible = -1
                }
            }
        )

        animationInProgress = true
        animator.start()

        currentVisible = index
        queuedVisible = -1
    }

    abstract fun createAnimator(currentView: View, nextView: View): Animator

    abstract fun prepareNextView(view: View)
}
