/*
 * A screen that shows its content in a container over a black background view and lets the user
 * drag the container vertically to dismiss it. Both touch entry points feed one handler, which
 * records the down point and starts a swipe once vertical travel in an allowed direction passes a
 * threshold. While dragging it moves the container and dims the background. On release it either
 * animates the container off-screen or snaps it back. The animationInProgress flag blocks touches
 * while either animation runs. A finished dismiss posts onDismiss, which pops the screen by
 * default.
 */
package cat.face.android.swipe

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import cat.face.core.animation.AnimConfig
import cat.face.core.animation.animateAccelerated
import cat.face.core.util.DimensUtil
import cat.face.core.util2.accelerate
import cat.face.core.util2.decelerate
import cat.face.core.util2.delay
import cat.face.core.util2.standardCurve
import cat.face.screen.BaseScreen
import cat.face.screen.mvp.BaseContract
import cat.face.screen.mvp.BaseMvpScreen
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

@SuppressLint("ViewConstructor")
open class SwipeToDismissScreen<P : BaseContract.Presenter>(
    context: Context,
    args: Bundle
) : BaseMvpScreen<P>(context, args) {
    companion object {
        const val DIR_UP = -1
        const val DIR_ANY = 0
        const val DIR_DOWN = 1

        /**
         * The init block below runs after this initializer, so the value read at runtime is
         * AnimConfig.defaultDuration(), not 225.
         */
        var OPEN_ANIMATION_DURATION: Long = 225L
            private set

        init {
            OPEN_ANIMATION_DURATION = AnimConfig.defaultDuration()
        }
    }

    val container = FrameLayout(context)
    /**
     * Returning false from hasOverlappingRendering lets alpha changes on this plain view be drawn
     * without an offscreen layer.
     */
    val backgroundView: View =
        object : View(context) {
            override fun hasOverlappingRendering(): Boolean {
                return false
            }
        }
    /**
     * Must be one of the three DIR constants; any other value makes validDy, dyIsGreaterThan and
     * adjustTranslationY throw IllegalStateException.
     */
    var allowDirection = DIR_ANY
    private var downX = 0f
    private var downY = 0f
    /**
     * Becomes true only once a move passes validDy, and it is the value returned from
     * onTouchEventImpl, so interception starts only after a real swipe begins.
     */
    private var isSwipeInProgress = false
    private var velocityTracker: VelocityTracker? = null
    /**
     * Set for the whole reset or dismiss animation; onTouchEventImpl ignores every event while it
     * is true.
     */
    private var animationInProgress = false
    private val minimumVelocity: Int
    private val maximumVelocity: Int
    private val swipeStartThreshold: Int


    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        // Intentionally empty: children cannot stop this view from intercepting touches
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return onTouchEventImpl(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        onTouchEventImpl(event)
        // Always true, so this view keeps receiving the rest of a gesture even when no child
        // consumed the down.
        return true
    }

    /**
     * Fills the content views; subclasses that bind from args override it.
     */
    open fun bindContent() {}

    override fun onBackPressed(): Boolean {
        dismiss(true)
        return true
    }

    /**
     * Manual dismissal passes velocity 1 with max velocity 0, which gives the default duration;
     * onDismiss then reports byHand as true, while dismiss(false) passes zeros and reports false.
     */
    fun dismiss(byHand: Boolean = false) {
        animateDismiss(if (byHand) 1f else 0f, 0f)
    }

    open fun onDismiss(byHand: Boolean) {
        pop()
    }

    override fun openAnimator(from: BaseScreen?, to: BaseScreen): Animator {
        // The start offset is half the measured width, applied vertically, and both views start
        // transparent before fading in together after the base open delay.
        container.translationY = (container.measuredWidth / 2).toFloat()
        container.alpha = 0f
        backgroundView.alpha = 0f
        val contentAnimator = container.animateAccelerated()
            .alpha(1f)
            .translationY(0f)
            .setDuration(OPEN_ANIMATION_DURATION)
            .setInterpolator(AnimConfig.defaultInterpolator())
            .toAnimator()
        val backgroundAnimator = backgroundView.animateAccelerated()
            .alpha(1f)
            .setDuration(OPEN_ANIMATION_DURATION)
            .setInterpolator(AnimConfig.defaultInterpolator())
            .toAnimator()
        val animationSet = AnimatorSet()
        animationSet.playTogether(contentAnimator, backgroundAnimator)
        animationSet.duration = OPEN_ANIMATION_DURATION
        animationSet.accelerate()
        return animationSet.delay(BaseScreen.DEFAULT_OPEN_ANIMATION_DELAY)
    }


    override fun closeAnimator(from: BaseScreen, to: BaseScreen?): Animator {
        from.ensureFlags()
        // No motion is added here; when closing follows animateDismiss, the content is already
        // off-screen before onDismiss pops.
        return AnimatorSet()
    }

    private fun onTouchEventImpl(event: MotionEvent): Boolean {
        if (!isEnabled || animationInProgress) {
            return false
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // Only a single-pointer down starts tracking; a second finger going down during a
                // gesture is ignored.
                if (!isSwipeInProgress && event.pointerCount == 1) {
                    downX = event.x
                    downY = event.y
                    isSwipeInProgress = false
                    // Intercept and touch may both see the same down.
                    velocityTracker?.recycle()
                    velocityTracker = VelocityTracker.obtain()
                    velocityTracker?.addMovement(event)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (event.pointerCount == 1) {
                    velocityTracker?.addMovement(event)
                    // Until a swipe starts, downX follows the finger, so dx covers only the last
                    // move step while dy accumulates from the down. Resetting downY when the swipe
                    // starts keeps the container from jumping by the threshold distance.
                    if (!isSwipeInProgress && validDy(abs(event.x - downX), event.y - downY)) {
                        isSwipeInProgress = true
                        downY = event.y
                    } else if (isSwipeInProgress) {
                        val rawOffsetY = adjustTranslationY(event.y - downY)
                        val maxTrackDistance = measuredHeight / 2f
                        // Example: with a height of 1000, tracking saturates at 500, so a 250 px
                        // drag gives 0.5.
                        val offsetPercent = minOf(abs(rawOffsetY), maxTrackDistance) / maxTrackDistance
                        onDrag(offsetPercent, rawOffsetY)
                    } else {
                        downX = event.x
                    }
                }
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                // Velocity is computed only on up events, in pixels per second.
                if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_POINTER_UP) {
                    velocityTracker?.addMovement(event)
                    velocityTracker?.computeCurrentVelocity(1000)
                }
                if (isSwipeInProgress) {
                    var fastAnimation = true
                    var velocity = 0f
                    if (velocityTracker != null) {
                        velocity = abs(velocityTracker?.yVelocity ?: 0f)
                        // With no tracker the release counts as fast. A speed strictly between the
                        // scaled minimum and maximum also counts as fast, in either direction.
                        fastAnimation = velocity > minimumVelocity && velocity < maximumVelocity
                        velocity = velocityTracker?.yVelocity ?: 0f
                    }
                    val dy = event.y - downY
                    // Example: with a height of 1200, a 200 px drag in an allowed direction closes
                    // even with slow release speed.
                    val shouldClose = dyIsGreaterThan(dy, measuredHeight / 6f) || fastAnimation
                    if (shouldClose) {
                        // The signed velocity is passed on. An upward (negative) speed fails the
                        // positive check in animateDismiss and gets the default duration.
                        animateDismiss(velocity, maximumVelocity.toFloat())
                    } else {
                        onReset()
                    }
                    isSwipeInProgress = false
                }
                // The tracker is released on every end event, whether or not a swipe happened.
                velocityTracker?.recycle()
                velocityTracker = null
            }
        }
        return isSwipeInProgress
    }

    private fun onDrag(amount: Float, rawOffsetY: Float) {
        container.translationY = rawOffsetY
        // The background never drops below 0.7 alpha. Example: amount 0.2 gives 0.86, while amount
        // 0.5 gives 0.65, which is clamped to 0.7.
        backgroundView.alpha = AnimConfig.clamp(1 - amount * 0.7f, 0.7f, 1f)
    }

    protected open fun onReset() {
        // Touches stay blocked until the snap-back finishes, so a new drag cannot start
        // mid-animation.
        animationInProgress = true
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(
            ObjectAnimator.ofFloat(container, View.TRANSLATION_Y, 0f),
            ObjectAnimator.ofFloat(backgroundView, View.ALPHA, 1f)
        )
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                animationInProgress = false
            }
        })
        animatorSet.duration = AnimConfig.shortDuration()
        animatorSet.standardCurve()
        animatorSet.start()
    }

    private fun animateDismiss(velocity: Float, maxVelocity: Float) {
        animationInProgress = true
        // With DIR_ANY the exit follows the current drag side; a translation of exactly 0, as
        // after a back press, exits downward.
        val yOffset: Float = when (allowDirection) {
            DIR_UP -> -1f * measuredHeight
            DIR_ANY -> {
                if (container.translationY < 0) {
                    -1f * measuredHeight
                } else {
                    1f * measuredHeight
                }
            }
            else -> 1f * measuredHeight
        }
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(
            ObjectAnimator.ofFloat(container, View.TRANSLATION_Y, yOffset),
            ObjectAnimator.ofFloat(backgroundView, View.ALPHA, 0f)
        )
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                animationInProgress = false
                // Posting lets the animator's end callback return before the screen pops. Swipe
                // dismissals pass a nonzero maximumVelocity, so they report byHand as true.
                Handler(Looper.getMainLooper()).post { onDismiss(velocity != 0f || maxVelocity != 0f) }
            }
        })
        // Faster releases shorten the exit, with a floor of 30% of the default. Example: with a
        // 300 ms default, half the max velocity gives 150 ms, and 0.9 of it gives 30 ms, which is
        // raised to 90 ms.
        if (velocity > 0 && maxVelocity > 0) {
            var value: Float = velocity / maxVelocity
            value = 1.0f - AnimConfig.clamp(value, 0.0f, 1.0f)
            animatorSet.duration =
                max(AnimConfig.defaultDuration() * 0.3f, AnimConfig.defaultDuration() * value).toLong()
        } else {
            animatorSet.duration = AnimConfig.defaultDuration()
        }
        animatorSet.decelerate()
        animatorSet.start()
    }

    private fun validDy(dx: Float, dy: Float): Boolean {
        // Vertical travel must exceed twice the horizontal step and reach the threshold in an
        // allowed direction. Example: dy 40 with dx 15 passes a 20 px threshold, while dx 25
        // fails.
        return abs(dy) / 2 > dx && when (allowDirection) {
            DIR_UP -> dy < 0 && abs(dy) >= swipeStartThreshold
            DIR_DOWN -> dy > 0 && abs(dy) >= swipeStartThreshold
            DIR_ANY -> abs(dy) >= swipeStartThreshold
            else -> throw IllegalStateException()
        }
    }

    private fun dyIsGreaterThan(dy: Float, value: Float): Boolean {
        return when (allowDirection) {
            DIR_UP -> dy < 0 && abs(dy) >= value
            DIR_DOWN -> dy > 0 && abs(dy) >= value
            DIR_ANY -> abs(dy) >= value
            else -> throw IllegalStateException()
        }
    }

    /**
     * This clamps the drag to the allowed side; under DIR_DOWN an upward drag pins the container
     * at 0.
     */
    private fun adjustTranslationY(rawTranslationY: Float): Float {
        return when (allowDirection) {
            DIR_UP -> min(0f, rawTranslationY)
            DIR_DOWN -> max(0f, rawTranslationY)
            DIR_ANY -> rawTranslationY
            else -> throw IllegalStateException()
        }
    }

    init {
        val configuration = ViewConfiguration.get(context)
        // Both fling limits are scaled by fixed factors, 16 and 12, so only a deliberate flick
        // counts as fast.
        minimumVelocity = configuration.scaledMinimumFlingVelocity * 16
        maximumVelocity = configuration.scaledMaximumFlingVelocity * 12
        swipeStartThreshold = DimensUtil.dp(20)
        backgroundView.setBackgroundColor(Color.BLACK)
        // The background is added first so it draws beneath the container.
        addView(backgroundView)
        addView(container)
    }
}
