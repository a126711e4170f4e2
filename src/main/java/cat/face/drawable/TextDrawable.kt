/*
 * Draws a text Layout, built by TextLayoutBuilder, as an Android Drawable, with an optional
 * background drawable, padding and gravity placement. Callers set up text and padding through
 * chained setters and then choose a layout path. onLayoutWrap sizes the bounds to the built text,
 * and onLayoutFixed uses a given size. customLayoutPrepare measures first, and customLayoutFinish
 * later applies bounds at the position stored in customLayoutResult. Each path rebuilds the
 * Layout, then applyLayoutBounds sets the bounds, insets them by padding into gravityContainer and
 * computes gravityResult, whose top-left corner draw translates to. Setters only change stored
 * state, so they affect layout and drawing only from the next layout call.
 */
package cat.face.drawable

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.support.annotation.ColorInt
import android.support.annotation.Px
import android.text.Layout
import android.text.TextUtils
import android.view.Gravity

import com.facebook.fbui.textlayoutbuilder.TextLayoutBuilder

class TextDrawable : Drawable() {

    /**
     * Mutable position holder; customLayoutFinish reads customLayoutResult, so callers set its x
     * and y between customLayoutPrepare and customLayoutFinish.
     */
    class LayoutResult(var x: Int, var y: Int) {

        fun set(x: Int, y: Int) {
            this.x = x
            this.y = y
        }
    }

    /**
     * Measured size from customLayoutPrepare: padding plus the built layout size, truncated after
     * float addition, e.g. padding 8 and 8 with a layout width of 100 gives 116.
     */
    var customLayoutPreparedWidth: Int = 0
        private set
    var customLayoutPreparedHeight: Int = 0
        private set

    private val builder: TextLayoutBuilder
    private val gravityContainer: Rect
    private val gravityResult: Rect
    private val debugBgPaint: Paint
    private val debugBgRect: Rect

    private var background: Drawable? = null
    private var textGravity: Int = 0
    private var paddingLeft: Float = 0f
    private var paddingTop: Float = 0f
    private var paddingRight: Float = 0f
    private var paddingBottom: Float = 0f
    val customLayoutResult = LayoutResult(0, 0)
    var layout: Layout? = null
        private set
    /**
     * AT_MOST lets the built layout be narrower than the width given; setMeasureModeExactly
     * switches to EXACTLY, and no setter switches back.
     */
    private var measureMode = TextLayoutBuilder.MEASURE_MODE_AT_MOST
    private var alphaValue = 255
    private var internalTextColor: Int = 0
    private var debugBackground: Boolean = false

    init {
        this.gravityContainer = Rect()
        this.gravityResult = Rect()
        this.builder = TextLayoutBuilder()

        debugBgPaint = Paint()
        debugBgPaint.color = 0x77ff0000
        debugBgRect = Rect()

        // Seeds the colour from the builder's default, so draw has an alpha to scale even if
        // setTextColor is never called.
        internalTextColor = builder.getTextColor()
    }

    fun customLayoutPrepare(availableWidth: Int) {
        // The text gets the width minus horizontal padding, e.g. 200 with 10 and 10 padding gives
        // 180.
        builder.setWidth((availableWidth - paddingLeft - paddingRight).toInt(), measureMode)
        layout = builder.build()
        customLayoutPreparedWidth = (paddingLeft + (layout?.width ?: 0) + paddingRight).toInt()
        customLayoutPreparedHeight = (paddingTop + (layout?.height ?: 0) + paddingBottom).toInt()
    }

    fun customLayoutFinish() {
        // Must follow customLayoutPrepare; otherwise it uses the last built layout and sizes that
        // may still be 0.
        applyLayoutBounds(customLayoutResult.x, customLayoutResult.y,
                customLayoutPreparedWidth, customLayoutPreparedHeight)
    }

    fun onLayoutWrap(x: Int, y: Int, containerWidth: Int) {
        builder.setWidth((containerWidth - paddingLeft - paddingRight).toInt(), measureMode)
        layout = builder.build()

        // Bounds shrink-wrap the text: width comes from the built layout, not from containerWidth.
        val fixedWidth = (paddingLeft + (layout?.width ?: 0) + paddingRight).toInt()
        val fixedHeight = (paddingTop + (layout?.height ?: 0) + paddingBottom).toInt()
        applyLayoutBounds(x, y, fixedWidth, fixedHeight)
    }

    fun onLayoutFixed(x: Int, y: Int, fixedWidth: Int, fixedHeight: Int) {
        // Bounds keep the fixed size even when the text is smaller; gravity then places the text
        // inside them.
        builder.setWidth((fixedWidth - paddingLeft - paddingRight).toInt(), measureMode)
        layout = builder.build()
        applyLayoutBounds(x, y, fixedWidth, fixedHeight)
    }

    private fun applyLayoutBounds(x: Int, y: Int, width: Int, height: Int) {
        setBounds(x, y, x + width, y + height)
        // gravityContainer is the bounds inset by padding, e.g. bounds (0,0,100,50) with padding
        // 10 on all sides gives (10,10,90,40).
        this.gravityContainer.set(bounds)
        this.gravityContainer.left += paddingLeft.toInt()
        this.gravityContainer.top += paddingTop.toInt()
        this.gravityContainer.right -= paddingRight.toInt()
        this.gravityContainer.bottom -= paddingBottom.toInt()

        // With gravity 0, text sits at the container's top-left. Otherwise Gravity.apply places a
        // box the size of the layout, clamped to the container, so text larger than the container
        // is not offset outside it.
        if (textGravity == 0) {
            this.gravityResult.set(this.gravityContainer)
        } else {
            Gravity.apply(textGravity,
                    Math.min(this.gravityContainer.width(), layout?.width ?: 0),
                    Math.min(this.gravityContainer.height(), layout?.height ?: 0),
                    this.gravityContainer,
                    this.gravityResult)
        }
    }

    /**
     * Keeps the current size and does not rebuild the layout; only the padding and gravity
     * rectangles are recomputed at the new origin.
     */
    fun moveTo(x: Int, y: Int) {
        applyLayoutBounds(x, y, bounds.width(), bounds.height())
    }

    /* setters  */

    fun setTextGravity(value: Int): TextDrawable {
        textGravity = value
        return this
    }

    fun setBackground(value: Drawable?): TextDrawable {
        background = value
        return this
    }

    fun setMeasureModeExactly(): TextDrawable {
        measureMode = TextLayoutBuilder.MEASURE_MODE_EXACTLY
        return this
    }

    fun setPaddingLeft(value: Float): TextDrawable {
        paddingLeft = value
        return this
    }

    fun setPaddingTop(value: Float): TextDrawable {
        paddingTop = value
        return this
    }

    fun setPaddingRight(value: Float): TextDrawable {
        paddingRight = value
        return this
    }

    fun setPaddingBottom(value: Float): TextDrawable {
        paddingBottom = value
        return this
    }

    /* sizes  */

    override fun getMinimumWidth(): Int {
        return bounds.width()
    }

    override fun getIntrinsicWidth(): Int {
        return bounds.width()
    }

    override fun getMinimumHeight(): Int {
        return bounds.height()
    }

    override fun getIntrinsicHeight(): Int {
        return bounds.height()
    }

    override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        // Keeps the background's bounds in step with this drawable, so the background fills the
        // same area.
        super.setBounds(left, top, right, bottom)
        if (background != null) {
            background!!.setBounds(left, top, right, bottom)
        }
    }

    /* painters  */

    override fun draw(canvas: Canvas) {
        // Nothing is drawn until a layout call has built a layout.
        val l = layout ?: return

        if (background != null) {
            background!!.draw(canvas)
        }

        // Text alpha is the colour's alpha scaled by the drawable alpha, e.g. colour alpha 200
        // with setAlpha(128) gives 200 × 0.502 ≈ 100. It is written onto the layout's own paint on
        // every draw.
        val alpha = Color.alpha(internalTextColor)
        if (l.paint != null) {
            l.paint.alpha = (alpha * (getAlpha() / 255f)).toInt()
        }

        // Save and restore undo the translate, so the caller's canvas matrix is unchanged
        // afterwards.
        val saveCount = canvas.save()
        canvas.translate(gravityResult.left.toFloat(), gravityResult.top.toFloat())

        if (debugBackground) {
            // After the translate, this rectangle starts at the text origin and covers the
            // layout's size.
            debugBgRect.right = l.width
            debugBgRect.bottom = l.height
            canvas.drawRect(debugBgRect, debugBgPaint)
        }

        l.draw(canvas)
        canvas.restoreToCount(saveCount)
    }

    override fun setAlpha(alpha: Int) {
        // Stored only; draw applies it to the text paint, not to the background.
        alphaValue = alpha
    }

    override fun getAlpha(): Int {
        return alphaValue
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {

    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    /* delegate methods to builder  */

    val text: CharSequence?
        get() = builder.getText()

    fun setText(text: CharSequence?): TextDrawable {
        builder.setText(text)
        return this
    }

    fun setMaxLines(maxLines: Int): TextDrawable {
        builder.setMaxLines(maxLines)
        return this
    }

    fun setTextColor(@ColorInt color: Int): TextDrawable {
        // Kept separately because draw overwrites the paint's alpha each time and needs the
        // colour's own alpha to scale from.
        internalTextColor = color
        builder.setTextColor(color)
        return this
    }

    fun setAlignment(alignment: Layout.Alignment): TextDrawable {
        builder.setAlignment(alignment)
        return this
    }

    fun setTypeface(typeface: Typeface): TextDrawable {
        builder.setTypeface(typeface)
        return this
    }

    fun setEllipsize(ellipsize: TextUtils.TruncateAt): TextDrawable {
        builder.setEllipsize(ellipsize)
        return this
    }

    fun setIncludeFontPadding(shouldInclude: Boolean): TextDrawable {
        builder.setIncludeFontPadding(shouldInclude)
        return this
    }

    fun setSingleLine(): TextDrawable {
        builder.setSingleLine(true)
        return this
    }

    fun setTextSize(@Px size: Int): TextDrawable {
        builder.setTextSize(size)
        return this
    }
}
