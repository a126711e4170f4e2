/*
 * Fades a single view in and out by animating its alpha. It keeps at most one show animator and
 * one hide animator, and starting one direction cancels the other. The view is held weakly, so
 * show and hide do nothing once it has been collected. Subclasses may replace the animators and
 * the reset state through the open methods.
 */
package cat.face.core.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.view.View
import java.lang.ref.WeakReference

open class ViewFader(targetView: View) {
    private val targetView = WeakReference(targetView)
    private var currentShowAnimator: Animator? = null
    private var currentHideAnimator: Animator? = null

    fun show() {
        if (currentShowAnimator != null) {
            return
        }

        val view = targetView.get() ?: return
        // A view still hiding, or hidden by hide(false), is VISIBLE too, so it counts as shown
        // only at full alpha with no hide running.
        if (view.visibility == View.VISIBLE && currentHideAnimator == null && view.alpha == 1f) {
            return
        }

        // Animator.cancel also runs onAnimationEnd, so a cancelled hide still resets alpha, may
        // set the view GONE and runs its onEnd, all before the view is made visible below.
        cancelHideAnimator()

        if (view.visibility == View.INVISIBLE || view.visibility == View.GONE) {
            // A hidden view starts its fade from transparent; a view that is still VISIBLE fades
            // from whatever alpha it has.
            dropViewState(view)
        }

        view.visibility = View.VISIBLE

        val animator = createShowAnimator(view)
        this.currentShowAnimator = animator

        animator.addListener(
            object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    currentShowAnimator = null
                }
            }
        )

        animator.start()
    }

    fun hide(setGoneAfter: Boolean, onEnd: Runnable? = null) {
        if (currentHideAnimator != null) {
            return
        }

        val view = targetView.get() ?: return

        cancelShowAnimator()

        val animator = createHideAnimator(view)
        currentHideAnimator = animator

        animator.addListener(
            object : AnimatorListenerAdapter() {
                // Runs both when the hide finishes and when show cancels it, since cancel also
                // ends the animator.
                override fun onAnimationEnd(animation: Animator) {
                    currentHideAnimator = null
                    dropViewState(view)

                    if (setGoneAfter) {
                        view.visibility = View.GONE
                    }

                    onEnd?.run()
                }
            }
        )

        animator.start()
    }

    open fun createShowAnimator(view: View): Animator {
        // With a single value, ObjectAnimator animates from the view's current alpha, so a
        // half-faded view still takes the full 150 ms to reach 1.
        return ObjectAnimator.ofFloat(view, View.ALPHA, 1.0f)
            .setDuration(DURATION_SHOW)
    }

    open fun createHideAnimator(view: View): Animator {
        return ObjectAnimator
            .ofFloat(view, View.ALPHA, 0.0f)
            .setDuration(DURATION_HIDE)
    }

    open fun dropViewState(v: View) {
        v.alpha = 0.0f
    }

    private fun cancelShowAnimator() {
        if (currentShowAnimator != null) {
            currentShowAnimator?.cancel()
            currentShowAnimator = null
        }
    }

    private fun cancelHideAnimator() {
        if (currentHideAnimator != null) {
            currentHideAnimator?.cancel()
            currentHideAnimator = null
        }
    }

    companion object {
        private const val DURATION_SHOW = 150L
        private const val DURATION_HIDE = 200L
    }
}
