/*
 * Chainable Animator extensions: three set an AnimConfig interpolator on the receiver and return
 * it, while delay wraps it instead.
 */
package cat.face.core.util2

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import cat.face.core.animation.AnimConfig

fun Animator.accelerate(): Animator {
    interpolator = AnimConfig.Curves.accelerateCurve()
    return this
}

fun Animator.decelerate(): Animator {
    interpolator = AnimConfig.Curves.decelerateCurve()
    return this
}

fun Animator.standardCurve(): Animator {
    interpolator = AnimConfig.Curves.standardCurve()
    return this
}

/**
 * Returns a new AnimatorSet that first runs an empty 0-to-1 animator for the given milliseconds,
 * so later calls act on the set rather than the receiver.
 */
fun Animator.delay(duration: Int): Animator = AnimatorSet().apply {
    playSequentially(ValueAnimator.ofFloat(0f, 1f).setDuration(duration.toLong()), this@delay)
}
