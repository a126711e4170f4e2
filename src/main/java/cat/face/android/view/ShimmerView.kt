/*
 * Draws an animated loading placeholder. A translucent gradient sweeps left to right over a light
 * grey background, and a mask drawable is painted on top with white filling everything outside it.
 * `onSizeChanged` fits the mask to the view, keeping its aspect ratio, left-aligned and vertically
 * centred, and precomputes the white rectangles. `onDraw` advances the sweep by elapsed wall-clock
 * time and calls `invalidate` to request the next frame. Nothing is drawn while `maskDrawable` is
 * null.
 */
package cat.face.android.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import cat.face.android.R

class ShimmerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        View(context, attrs, defStyleAttr) {

    private var shimmerWidth = 0
    private var animationProgress = 0f
    private var lastUpdateTime = 0L

    /**
     * Alpha 35 of 255 keeps the sweep faint.
     */
    private val shimmerDrawable = ContextCompat.getDrawable(context, R.drawable.bg_shimmer_gradient_92)!!.apply { alpha = 35 }
    private val rectTop = RectF()
    private val rectRight = RectF()
    private val rectBottom = RectF()

    private val whiteFill = Paint()

    /**
     * The setter only tints and invalidates. Mask bounds are computed in `onSizeChanged`.
     */
    var maskDrawable: Drawable? = null
        set(value) {
            value?.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY)
            field = value
            invalidate()
        }

    private val animationDuration = 1200f

    init {
        // Opaque light grey (alpha byte ff).
        setBackgroundColor(0xfff0f0f0.toInt())
        whiteFill.color = Color.WHITE
    }

    /**
     * Resetting the clock keeps time spent hidden from jumping the progress on the next frame.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        lastUpdateTime = System.currentTimeMillis()
        invalidate()
    }

    /**
     * Same clock reset as in `setVisibility`, for time spent detached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        lastUpdateTime = System.currentTimeMillis()
        invalidate()
    }

    /**
     * Example with a mask of intrinsic size 184x40 (ratio 4.6). At 300x50, 6 > 4.6, so the mask is
     * 230x50 with gap 0 and `rectRight` covers x 230 to 300. At 100x50 the mask is about 100x21.7
     * with gap about 14.1 above and below.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        maskDrawable ?: return

        val maskAspectRatio = maskDrawable!!.intrinsicWidth / maskDrawable!!.intrinsicHeight.toFloat()
        val width = w.toFloat()
        val height = h.toFloat()
        val maskWidth: Float
        val maskHeight: Float
        if (width / height > maskAspectRatio) {
            maskWidth = maskAspectRatio * height
            maskHeight = height
        } else {
            maskHeight = width / maskAspectRatio
            maskWidth = width
        }
        val gap = (height - maskHeight) / 2
        maskDrawable!!.setBounds(0, gap.toInt(), maskWidth.toInt(), (height - gap).toInt())

        rectTop.set(0f, 0f, width, gap)
        rectRight.set(maskWidth, 0f, width, height)
        rectBottom.set(0f, height - gap, width, height)

        // The gradient is scaled to the full view height at its own aspect ratio. Its width sets
        // the sweep distance.
        val shimmerAspectRatio = shimmerDrawable.intrinsicWidth / shimmerDrawable.intrinsicHeight.toFloat()
        shimmerDrawable.setBounds(0, 0, (shimmerAspectRatio * height).toInt(), h)
        shimmerWidth = shimmerDrawable.bounds.width()
    }

    override fun onDraw(canvas: Canvas) {
        maskDrawable ?: return
        // Returning without `invalidate` ends the frame loop while hidden or detached.
        // `setVisibility` and attach restart it.
        if (visibility != View.VISIBLE || !isAttachedToWindow) return

        // animation
        val time = System.currentTimeMillis()
        val timeDiff = (time - lastUpdateTime).toFloat()
        lastUpdateTime = time
        // One sweep takes 1200ms, and the modulo wraps progress back into [0, 1).
        animationProgress = (animationProgress + timeDiff / animationDuration) % 1f

        // shimmer
        val dx = (measuredWidth + shimmerWidth) * animationProgress - shimmerWidth
        val saveCount = canvas.save()
        canvas.translate(dx, 0f)
        shimmerDrawable.draw(canvas)
        canvas.restoreToCount(saveCount)

        // masking
        maskDrawable!!.draw(canvas)
        // The white rectangles hide the gradient outside the mask's area.
        canvas.drawRect(rectTop, whiteFill)
        canvas.drawRect(rectRight, whiteFill)
        canvas.drawRect(rectBottom, whiteFill)

        // Requests the next frame, so drawing repeats for as long as the view stays visible and
        // attached.
        invalidate()
    }
}
