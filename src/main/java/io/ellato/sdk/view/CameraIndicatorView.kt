/*
 * Draws a ring of LINES_COUNT rounded bars around the view's centre that spins without stopping,
 * and can move between three preset looks that differ in ring radius, bar length, bar width and
 * spin speed. onDraw advances the rotation by the wall-clock time since the last frame, then calls
 * invalidate again, so frames keep coming while the view is visible and attached. The three public
 * animate methods call animateTo. It either runs an AnimatorSet over the four companion Property
 * objects or assigns the values at once. Each public setter invalidates.
 */
package io.ellato.sdk.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Property
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import cat.face.core.util2.fetchAccentColor

class CameraIndicatorView : View {

    /**
     * Property initialisers run before a secondary constructor's body, so linePaint already exists
     * here; every constructor gives it the colour from fetchAccentColor.
     */
    constructor(context: Context) : super(context) {
        linePaint.color = context.fetchAccentColor()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        linePaint.color = context.fetchAccentColor()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        linePaint.color = context.fetchAccentColor()
    }

    /**
     * Distance from the centre to the inner end of each bar; 0 means unset, and onDraw replaces it
     * with computeFullRadius() once the view has a measured width.
     */
    var circleRadius: Float = 0F
        set(value) {
            field = value
            invalidate()
        }

    var linesLength: Float = LINES_LENGTH_BIG
        set(value) {
            field = value
            invalidate()
        }

    var linesWidth: Float = LINES_WIDTH_SMALL
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Milliseconds per full turn, because onDraw divides a millisecond delta by it.
     */
    var rotationPeriod: Float = ROTATION_PERIOD_SLOW
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Grows without wrapping; canvas.rotate accepts any angle.
     */
    private var rotationAngle: Float = 0F
    private var lastUpdateTime: Long = 0
    /**
     * Updated only when an animator is started, and read together with currentAnimator to ignore
     * repeat requests.
     */
    private var currentAnimType: Int = ANIM_TYPE_FULL_SMALL

    private val linePaint = Paint()
    private val lineRect = RectF()

    private var currentAnimator: AnimatorSet? = null

    /**
     * Resetting the timestamp stops the time spent hidden from being added as one large jump in
     * angle on the next frame.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        lastUpdateTime = System.currentTimeMillis()
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        lastUpdateTime = System.currentTimeMillis()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Returning here also skips the trailing invalidate, so the redraw loop stops until
        // visibility or attachment restarts it.
        if (visibility != VISIBLE || !isAttachedToWindow) {
            return
        }

        // Goes through the setter, so it invalidates; it stays 0 while measuredWidth is 0.
        if (circleRadius == 0F) {
            circleRadius = computeFullRadius()
        }

        val centerX = canvas.width / 2
        val centerY = canvas.height / 2

        canvas.save()

        val newUpdateTime = System.currentTimeMillis()
        val dt = newUpdateTime - lastUpdateTime
        lastUpdateTime = newUpdateTime

        // With period 20000 and a 16 ms frame, the angle grows by 360 * 16 / 20000 = 0.288
        // degrees.
        rotationAngle += 360 * dt / rotationPeriod
        canvas.rotate(rotationAngle, centerX.toFloat(), centerY.toFloat())

        // The bar is centred on the x axis and sits above the centre, from circleRadius out to
        // circleRadius + linesLength.
        lineRect.left = centerX - linesWidth / 2f
        lineRect.right = centerX + linesWidth / 2f
        lineRect.bottom = centerY - circleRadius
        lineRect.top = lineRect.bottom - linesLength

        // A corner radius of half the width gives the bars fully round ends.
        val radius = linesWidth / 2f
        val step = 360F / LINES_COUNT
        // Each pass rotates the canvas by 15 degrees (360 / 24), so the same rectangle is drawn at
        // each bar's position; restore then undoes all the rotations.
        for (i in 0 until LINES_COUNT) {
            canvas.drawRoundRect(lineRect, radius, radius, linePaint)
            canvas.rotate(step, centerX.toFloat(), centerY.toFloat())
        }
        canvas.restore()
        // Asks for the next frame right away, which keeps the spin going.
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height follows the width, keeping the view square.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }

    fun animateFullSmall(anim: Boolean) {
        animateTo(ANIM_TYPE_FULL_SMALL, anim, LINES_LENGTH_SMALL, LINES_WIDTH_BIG, ROTATION_PERIOD_SLOW, computeFullRadius())
    }

    fun animateFullBig(anim: Boolean) {
        animateTo(ANIM_TYPE_FULL_BIG, anim, LINES_LENGTH_BIG, LINES_WIDTH_SMALL, ROTATION_PERIOD_SLOW, computeFullRadius())
    }

    fun animateSmallSmall(anim: Boolean) {
        animateTo(ANIM_TYPE_SMALL_SMALL, anim, LINES_LENGTH_SMALL, LINES_WIDTH_BIG, ROTATION_PERIOD_FAST, CIRCLE_RADIUS_SMALL)
    }

    /**
     * ObjectAnimator.ofFloat with one value animates from the property's current value to that
     * target.
     */
    private fun animateTo(animType: Int, anim: Boolean, linesLength: Float, linesWidth: Float, rotationPeriod: Float, radius: Float) {
        // A repeat call for the type that is already animating is ignored; once the animator ends
        // or is cancelled, the same type can run again.
        if (currentAnimator != null && animType == currentAnimType) {
            return
        }
        currentAnimator?.cancel()
        // Before measurement computeFullRadius() returns 0, so the values are set at once and
        // onDraw fills in the radius later.
        if (anim && radius > 0) {
            val animatorSet = AnimatorSet().apply {
                playTogether(
                    ObjectAnimator.ofFloat(this@CameraIndicatorView, circleRadiusProperty, radius),
                    ObjectAnimator.ofFloat(this@CameraIndicatorView, linesLengthProperty, linesLength),
                    ObjectAnimator.ofFloat(this@CameraIndicatorView, rotationPeriodProperty, rotationPeriod),
                    ObjectAnimator.ofFloat(this@CameraIndicatorView, linesWidthProperty, linesWidth)
                )
                // Clearing the reference on end or cancel means the next call is not blocked by
                // the check above.
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        currentAnimator = null
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        currentAnimator = null
                    }
                })
                duration = animationDuration
                interpolator = animationInterpolator
                start()
            }
            currentAnimator = animatorSet
            currentAnimType = animType
        } else {
            circleRadius = radius
            this.linesLength = linesLength
            this.rotationPeriod = rotationPeriod
            this.linesWidth = linesWidth
        }
    }

    /**
     * Integer half width minus the big bar length and small bar width; for example, width 400 at
     * density 2 gives 200 - 33 - 6 = 161.
     */
    private fun computeFullRadius() = if (measuredWidth == 0) 0F else measuredWidth / 2 - LINES_LENGTH_BIG - LINES_WIDTH_SMALL

    companion object {

        private const val ANIM_TYPE_FULL_SMALL = 0
        private const val ANIM_TYPE_FULL_BIG = 1
        private const val ANIM_TYPE_SMALL_SMALL = 2

        /**
         * Bars are spaced 360 / 24 = 15 degrees apart.
         */
        private const val LINES_COUNT = 24

        private val CIRCLE_RADIUS_SMALL = dp(40F)

        private val LINES_WIDTH_BIG = dp(5F)
        private val LINES_WIDTH_SMALL = dp(2.5F)

        /**
         * Short bars are as long as the thick bars are wide.
         */
        private val LINES_LENGTH_SMALL = LINES_WIDTH_BIG
        private val LINES_LENGTH_BIG = dp(16F)

        /**
         * Milliseconds per turn: 20 s slow, 5 s fast.
         */
        private const val ROTATION_PERIOD_SLOW = 20000F
        private const val ROTATION_PERIOD_FAST = 5000F

        /**
         * Milliseconds per transition.
         */
        val animationDuration: Long = 240L
        val animationInterpolator = AccelerateDecelerateInterpolator()

        /**
         * Scales by the system display density, adds 0.5 and rounds up; 16 at density 2 becomes
         * ceil(32.5) = 33.
         */
        private fun dp(value: Float): Float {
            return Math.ceil((1F * value * Resources.getSystem().displayMetrics.density + 0.5F).toDouble()).toFloat()
        }

        /**
         * ObjectAnimator writes through these Property objects, so each animated step runs the
         * public setter and redraws.
         */
        private val circleRadiusProperty: Property<CameraIndicatorView, Float> = object : Property<CameraIndicatorView, Float>(Float::class.java, "circleRadius") {

            override fun get(view: CameraIndicatorView): Float {
                return view.circleRadius
            }

            override fun set(view: CameraIndicatorView, value: Float) {
                view.circleRadius = value
            }
        }
        /**
         * Drives linesLength during a transition.
         */
        private val linesLengthProperty: Property<CameraIndicatorView, Float> = object : Property<CameraIndicatorView, Float>(Float::class.java, "linesLength") {

            override fun get(view: CameraIndicatorView): Float {
                return view.linesLength
            }

            override fun set(view: CameraIndicatorView, value: Float) {
                view.linesLength = value
            }
        }

        /**
         * Drives linesWidth during a transition.
         */
        private val linesWidthProperty: Property<CameraIndicatorView, Float> = object : Property<CameraIndicatorView, Float>(Float::class.java, "linesWidth") {

            override fun get(view: CameraIndicatorView): Float {
                return view.linesWidth
            }

            override fun set(view: CameraIndicatorView, value: Float) {
                view.linesWidth = value
            }
        }

        /**
         * Drives rotationPeriod during a transition.
         */
        private val rotationPeriodProperty: Property<CameraIndicatorView, Float> = object : Property<CameraIndicatorView, Float>(Float::class.java, "rotationPeriod") {

            override fun get(view: CameraIndicatorView): Float {
                return view.rotationPeriod
            }

            override fun set(view: CameraIndicatorView, value: Float) {
                view.rotationPeriod = value
            }
        }
    }
}
