/*
 * Switches views with a card-flip effect on the parent view. The parent turns edge-on; at that
 * midpoint the outgoing view is hidden and the incoming one revealed. The parent then turns back
 * to face front at full size and opacity. prepareNextView sets the starting state and
 * createAnimator builds the two-stage animation.
 */
package cat.face.android.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import cat.face.core.animation.AnimConfig
import cat.face.core.util.ViewSwitcher
import cat.face.core.util2.setScale

class RotateViewSwitcher(
    val parentView: View,
    views: Array<View>,
    defaultVisible: Int = 0
) : ViewSwitcher(views, defaultVisible) {

    companion object {
        /**
         * Each stage lasts 150 ms, and createAnimator plays two stages in sequence, so a switch
         * takes 300 ms.
         */
        private fun basicSet() =
            AnimatorSet().apply {
                duration = 150L
                interpolator = AnimConfig.defaultInterpolator()
            }

        fun viewDisappear(view: View): Animator =
            basicSet().apply {
                playTogether(
                    ObjectAnimator.ofFloat(view, View.ALPHA, 0.7f),

                    ObjectAnimator.ofFloat(view, View.SCALE_X, 0.9f),

                    ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.9f),

                    ObjectAnimator.ofFloat(view, View.ROTATION_Y, 90f)
                )
            }

        fun viewAppear(view: View): Animator =
            basicSet().apply {
                playTogether(
                    ObjectAnimator.ofFloat(view, View.ALPHA, 1f),

                    ObjectAnimator.ofFloat(view, View.SCALE_X, 1f),

                    ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f),

                    ObjectAnimator.ofFloat(view, View.ROTATION_Y, 0f)
                )
            }
    }

    override fun prepareNextView(view: View) {
        // Starting the parent at the values the disappear stage ends on means that stage only
        // changes the rotation.
        parentView.alpha = 0.7f

        parentView.rotationY = 0F

        parentView.setScale(0.9f)

        view.visibility = View.VISIBLE
    }

    override fun createAnimator(currentView: View, nextView: View): Animator {
        return AnimatorSet().apply {
            playSequentially(
                viewDisappear(parentView).apply {
                    addListener(object: AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // Runs at the midpoint, when the parent is edge-on, so the swap of the
                            // two children is not seen.
                            currentView.alpha = 0F
                            nextView.alpha = 1F

                            // Jumping to -90 keeps the parent edge-on from the other side, so the
                            // appear stage continues the turn in the same direction instead of
                            // swinging back.
                            parentView.rotationY = -90F

                            currentView.visibility = View.GONE
                        }
                    })
                },

                viewAppear(parentView)
            )
        }
    }
}
