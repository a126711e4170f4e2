/*
 * Plays a bounce on a view by scaling X and Y together through the same short keyframe sequence.
 * Views being bounced are kept in a weakly keyed set, so a view that is already bouncing is not
 * restarted. The listener drops the view from the set on end or cancel.
 */
package cat.face.android.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.util.Property
import android.view.View
import java.util.Collections
import java.util.WeakHashMap

object ViewBouncer {

    /**
     * Views that are currently being bounced.
     */
    private val currentAnims: MutableSet<View> = Collections.newSetFromMap(WeakHashMap())

    /*
     * API
     */

    fun bounceView(view: View) {
        // A repeat call while the view is still bouncing is ignored.
        if (!currentAnims.contains(view)) {
            val set = AnimatorSet()
            set.playTogether(
                createLikeScaleAnimator(view, View.SCALE_X),
                createLikeScaleAnimator(view, View.SCALE_Y)
            )
            set.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationCancel(animation: Animator?) {
                    currentAnims.remove(view)
                }

                override fun onAnimationEnd(animation: Animator) {
                    currentAnims.remove(view)
                }
            })
            set.start()
            currentAnims.add(view)
        }
    }

    /**
     * Builds a short bounce sequence for a single scale property.
     */
    private fun createLikeScaleAnimator(view: View, property: Property<View, Float>): AnimatorSet {
        val set = AnimatorSet()
        // Each step animates from the current value to the given one, so the scale snaps to 1,
        // rises to 1.08, dips to 0.91, settles at 1.01 and ends at 1, taking 480 ms in all.
        set.playSequentially(
            ObjectAnimator.ofFloat(view, property, 1f).setDuration(0),
            ObjectAnimator.ofFloat(view, property, 1.08f).setDuration(75),
            ObjectAnimator.ofFloat(view, property, 0.91f).setDuration(140),
            ObjectAnimator.ofFloat(view, property, 1.01f).setDuration(165),
            ObjectAnimator.ofFloat(view, property, 1.00f).setDuration(100)
        )
        return set
    }

}
