/*
 * Wraps one FrescoDrawable in a view. The setters write straight into the drawable, and the view
 * fits the drawable to its padded content area and draws it, with an optional pressed overlay on
 * top. Measuring uses the aspect ratio first, then the image size, and otherwise falls back to the
 * base view's rules. The overlay follows the view's drawable state and hotspot, and verifyDrawable
 * accepts it so that its own invalidations redraw the view. A touch goes to the drawable first and
 * reaches the base view only when the drawable does not consume it.
 */
package cat.face.imageloader

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.MotionEvent
import com.facebook.drawee.drawable.ScalingUtils

/**
 * A view showing one image. Its height follows the aspect ratio when one is set; otherwise, once
 * the image size is given, the view takes the image's proportions within the space it is offered.
 */
open class SimpleFrescoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        BaseFrescoView(context, attrs, defStyleAttr) {

    /**
     * Built once by newDrawable when the view is constructed; every setter below writes into this
     * same instance.
     */
    val frescoDrawable: FrescoDrawable = newDrawable()
    private var pressedOverlay: Drawable? = null
    private var aspectRatio = 0f
    private var imageWidth = 0
    private var imageHeight = 0

    val imageLoaded: Boolean
        get() = frescoDrawable.imageLoaded

    fun load(uri: Uri, size: ImageSize? = null) = frescoDrawable.submitRequest(uri, size)

    fun clear() = frescoDrawable.clear()

    fun setImageLoadCallback(callback: LoadCallback?) {
        frescoDrawable.imageLoadCallback = callback
    }

    fun setPlaceholder(drawable: Drawable?) = frescoDrawable.setPlaceholder(drawable)

    fun setFadeDuration(duration: Int) {
        frescoDrawable.fadeDuration = duration
    }

    fun setImageOverlayColor(color: Int) {
        frescoDrawable.imageOverlayColor = color
    }

    fun setImageScaleType(scaleType: ScalingUtils.ScaleType) {
        frescoDrawable.imageScaleType = scaleType
    }

    fun setCornersRadius(radius: Int) {
        frescoDrawable.cornersRadius = radius.toFloat()
    }

    /**
     * Drawn over the image, following the view's pressed and focused states (a ripple, say).
     */
    fun setPressedOverlay(drawable: Drawable) {
        // Unhooks the previous overlay so its invalidations no longer reach this view.
        pressedOverlay?.callback = null
        pressedOverlay = drawable
        drawable.callback = this
        // The current state and size are copied at once, because drawableStateChanged and
        // onSizeChanged only fire on the next change.
        drawable.state = drawableState
        drawable.setBounds(0, 0, width, height)
        invalidate()
    }

    /**
     * Width divided by height; 0 drops it.
     */
    fun setAspectRatio(ratio: Float) {
        aspectRatio = ratio
        requestLayout()
    }

    /**
     * Lets onMeasure size the view before any image has arrived; it counts only while no aspect
     * ratio is set.
     */
    fun setImageSize(width: Int, height: Int) {
        imageWidth = width
        imageHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Example: an exact width of 300 with a ratio of 1.5 asks for a height of 200, which
        // resolveSize then fits to the height spec.
        if (aspectRatio > 0f) {
            val width = getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
            setMeasuredDimension(width, resolveSize((width / aspectRatio).toInt(), heightMeasureSpec))
        } else if (imageWidth > 0 && imageHeight > 0) {
            // An UNSPECIFIED side sets no limit, so the image's own size caps that side.
            val maxWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) imageWidth else MeasureSpec.getSize(widthMeasureSpec)
            val maxHeight = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) imageHeight else MeasureSpec.getSize(heightMeasureSpec)
            // The smaller factor keeps both sides within the limits; for example, a 400x200 image
            // offered 300x300 gives min(0.75, 1.5) = 0.75, so 300x150. The factor can be above 1,
            // which scales a small image up.
            val scale = Math.min(maxWidth / imageWidth.toFloat(), maxHeight / imageHeight.toFloat())
            setMeasuredDimension(resolveSize((imageWidth * scale).toInt(), widthMeasureSpec),
                    resolveSize((imageHeight * scale).toInt(), heightMeasureSpec))
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The image stays inside the padding, while the overlay covers the whole view.
        frescoDrawable.setBounds(paddingLeft, paddingTop, w - paddingRight, h - paddingBottom)
        pressedOverlay?.setBounds(0, 0, w, h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The drawing order sets the layers: the background first, then the image, then the
        // overlay.
        frescoDrawable.draw(canvas)
        pressedOverlay?.draw(canvas)
    }

    /**
     * The drawable gets the touch first; the view's own press and click handling runs only when
     * the drawable returns false.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean =
            frescoDrawable.onTouchEvent(event, this) || super.onTouchEvent(event)

    /**
     * Without this, the view would ignore invalidation requests from the overlay, such as a
     * running ripple.
     */
    override fun verifyDrawable(who: Drawable): Boolean = who === pressedOverlay || super.verifyDrawable(who)

    /**
     * Keeps the overlay's pressed and focused look in step with the view.
     */
    override fun drawableStateChanged() {
        super.drawableStateChanged()
        pressedOverlay?.state = drawableState
    }

    override fun drawableHotspotChanged(x: Float, y: Float) {
        super.drawableHotspotChanged(x, y)
        pressedOverlay?.setHotspot(x, y)
    }
}
