/*
 * A Conductor change handler that first attaches the incoming view if it has no parent. It then
 * takes an animator from the screen being shown on push, or from the screen leaving on pop, and
 * finishes when that animator ends, or at once when there is none. Finishing removes the outgoing
 * view unless this is an overlay push, resets both screens' views and tells Conductor the change
 * is complete. The running animator is kept so that completeImmediately can jump it to its end,
 * and the overlay flag is saved to and restored from the bundle.
 */
package cat.face.screen

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.ControllerChangeHandler

/**
 * Runs the incoming screen's openAnimator on push and the outgoing screen's closeAnimator on pop.
 * An overlay keeps the screen underneath attached on push.
 */
class TransitionHandler(private var overlay: Boolean = false) : ControllerChangeHandler() {

    private var animator: Animator? = null

    override fun performChange(container: ViewGroup, from: View?, to: View?, isPush: Boolean,
                               changeListener: ControllerChangeCompletedListener) {
        if (to != null && to.parent == null) {
            // On pop, the revealed view goes in at the leaving view's index, below it, so the
            // leaving screen's close animation draws on top.
            if (isPush || from == null) container.addView(to) else container.addView(to, container.indexOfChild(from))
        }
        val fromScreen = from as? BaseScreen
        val toScreen = to as? BaseScreen
        // Both screens go to the animator so it can move either view; a view that is not a
        // BaseScreen gets no animation.
        val animator = when {
            isPush && toScreen != null -> toScreen.openAnimator(fromScreen, toScreen)
            !isPush && fromScreen != null -> fromScreen.closeAnimator(fromScreen, toScreen)
            else -> null
        }
        if (animator == null) {
            finish(container, from, to, isPush, changeListener)
            return
        }
        this.animator = animator
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Cleared before finishing, so a later completeImmediately finds no animator to
                // end.
                this@TransitionHandler.animator = null
                finish(container, from, to, isPush, changeListener)
            }
        })
        animator.start()
    }

    private fun finish(container: ViewGroup, from: View?, to: View?, isPush: Boolean,
                       changeListener: ControllerChangeCompletedListener) {
        // On an overlay push the old view stays in the container beneath the new one; a pop always
        // removes the leaving view.
        if (from != null && (!isPush || removesFromViewOnPush())) {
            container.removeView(from)
        }
        (from as? BaseScreen)?.resetViewAfterAnimation()
        (to as? BaseScreen)?.resetViewAfterAnimation()
        // Called last, after the views are removed and reset, so Conductor sees the final
        // hierarchy.
        changeListener.onChangeCompleted()
    }

    override fun removesFromViewOnPush(): Boolean = !overlay

    override fun completeImmediately() {
        super.completeImmediately()
        // end() jumps the animator to its final values and fires onAnimationEnd, which finishes
        // the change.
        animator?.end()
    }

    override fun saveToBundle(bundle: Bundle) {
        super.saveToBundle(bundle)
        bundle.putBoolean(KEY_OVERLAY, overlay)
    }

    override fun restoreFromBundle(bundle: Bundle) {
        super.restoreFromBundle(bundle)
        // A missing key reads as false, which means no overlay.
        overlay = bundle.getBoolean(KEY_OVERLAY)
    }

    companion object {
        private const val KEY_OVERLAY = "TransitionHandler.overlay"
    }
}
