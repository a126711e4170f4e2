package cat.face.core.animation

import android.animation.TimeInterpolator
import android.view.animation.PathInterpolator

/**
 * Durations in milliseconds and the material easing curves used by the app's animations.
 */
object AnimConfig {
    private const val DEFAULT_DURATION = 250L
    private const val SHORT_DURATION = 150L

    object Curves {
        fun accelerateCurve(): TimeInterpolator = PathInterpolator(0.4f, 0f, 1f, 1f)
        fun decelerateCurve(): TimeInterpolator = PathInterpolator(0f, 0f, 0.2f, 1f)
        fun standardCurve(): TimeInterpolator = PathInterpolator(0.4f, 0f, 0.2f, 1f)
    }

    fun defaultDuration(): Long = DEFAULT_DURATION

    fun shortDuration(): Long = SHORT_DURATION

    fun defaultInterpolator(): TimeInterpolator = Curves.standardCurve()

    fun clamp(value: Float, min: Float, max: Float): Float = Math.max(min, Math.min(max, value))

    /**
     * Goes from min at progress 0 to max at progress 1.
     */
    fun lerp(progress: Float, min: Int, max: Int): Int = Math.round(min + (max - min) * progress)

    fun computeRadius(progress: Float, from: Float, to: Int): Float = from + (to - from) * progress
}
