/*
 * Collects view property targets and timing in a chainable builder and replays them onto a
 * ViewPropertyAnimator or a 0-to-1 ValueAnimator. Only properties given a non-null value are
 * copied onto the animator returned by ViewPropertyAnimators.animateCompat. The ValueAnimator from
 * toAnimator takes the same duration, delay and interpolator. When it starts, it builds the
 * property animation on the main thread and later forwards cancellation to it.
 */
package cat.face.core.animation

import android.animation.Animator
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewPropertyAnimator
import java.util.concurrent.atomic.AtomicReference

class ViewAnimator(private val view: View) {

    /**
     * Null means not requested, and toViewPropertyAnimator then skips that property.
     */
    private var translateX: Float? = null
    private var translateY: Float? = null
    private var translateZ: Float? = null

    private var translateXBy: Float? = null
    private var translateYBy: Float? = null
    private var translateZBy: Float? = null

    private var alpha: Float? = null
    private var alphaBy: Float? = null

    private var rotation: Float? = null
    private var rotationX: Float? = null
    private var rotationXBy: Float? = null
    private var rotationY: Float? = null
    private var rotationYBy: Float? = null

    private var scaleX: Float? = null
    private var scaleXBy: Float? = null
    private var scaleY: Float? = null
    private var scaleYBy: Float? = null

    private var duration: Long? = null
    private var startDelay: Long? = null
    private var interpolator: TimeInterpolator? = null
    private var withLayer: Boolean? = null

    /**
     * Each setter records its value and returns this builder, so calls chain; a repeated call
     * overwrites the earlier value.
     */
    fun translationX(value: Float) = apply { translateX = value }
    fun translationY(value: Float) = apply { translateY = value }

    fun alpha(value: Float) = apply { alpha = value }

    fun setDuration(value: Long) = apply { duration = value }
    fun setInterpolator(value: TimeInterpolator) = apply { interpolator = value }
    fun withLayer(value: Boolean = true) = apply { withLayer = value }

    fun toViewPropertyAnimator(): ViewPropertyAnimator {
        // The second value of the pair decides below whether withLayer is applied.
        val (vpa, running) = ViewPropertyAnimators.animateCompat(view)

        translateX?.let { vpa.translationX(it) }
        translateY?.let { vpa.translationY(it) }
        translateZ?.let { vpa.translationZ(it) }

        translateXBy?.let { vpa.translationXBy(it) }
        translateYBy?.let { vpa.translationYBy(it) }
        translateZBy?.let { vpa.translationZBy(it) }

        alpha?.let { vpa.alpha(it) }

        alphaBy?.let { vpa.alphaBy(it) }

        rotation?.let { vpa.rotation(it) }
        rotationX?.let { vpa.rotationX(it) }
        rotationXBy?.let { vpa.rotationXBy(it) }

        rotationY?.let { vpa.rotationY(it) }
        rotationYBy?.let { vpa.rotationYBy(it) }

        scaleX?.let { vpa.scaleX(it) }
        scaleXBy?.let { vpa.scaleXBy(it) }

        scaleY?.let { vpa.scaleY(it) }
        scaleYBy?.let { vpa.scaleYBy(it) }

        duration?.let { vpa.setDuration(it) }
        startDelay?.let { vpa.setStartDelay(it) }
        interpolator?.let { vpa.setInterpolator(it) }

        // withLayer must be set to true explicitly; null or false skips it, and it is also skipped
        // when running is true.
        if (withLayer == true && !running) {
            vpa.withLayer()
        }

        return vpa
    }

    fun toAnimator(onEnd: (() -> Unit)? = null): Animator {
        val ani = ValueAnimator.ofFloat(0f, 1f)
        duration?.let { ani.setDuration(it) }
        startDelay?.let { ani.setStartDelay(it) }
        interpolator?.let { ani.setInterpolator(it) }

        // Written on the main thread after start and read in onAnimationCancel; it stays null if
        // cancel comes before the posted block runs, so nothing is cancelled then.
        val vpa = AtomicReference<ViewPropertyAnimator>()
        ani.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                Handler(Looper.getMainLooper()).post {
                    vpa.set(toViewPropertyAnimator())
                }
            }

            override fun onAnimationEnd(animation: Animator) {
                // Android also calls onAnimationEnd after a cancel, so onEnd runs in that case
                // too.
                onEnd?.invoke()
            }

            override fun onAnimationCancel(animation: Animator) {
                vpa.get()?.cancel()
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        return ani
    }
}
