package cat.face.imageloader

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.AbstractDraweeController
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.drawable.ForwardingDrawable
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.interfaces.DraweeController
import com.facebook.drawee.view.DraweeHolder
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import java.lang.reflect.Method
import kotlin.math.min

/**
 * Fresco drawable implementation.
 * Manages Fresco load,unload and drawing.
 */
class FrescoDrawable(context:Context): ForwardingDrawable(null) {

    companion object {
        /**
         * Maximum number of automatic retries after a failed load.
         */
        private const val MAX_RETRIES = 3
    }

    /**
     * Stub drawable shown while the holder is unmounted.
     */
    private val noOpDrawable = NoOpDrawable()

    init {
        setCurrent(noOpDrawable)
    }

    /**
     * Callback notified about image load results.
     */
    var imageLoadCallback: LoadCallback? = null
    /**
     * Internal load callback, notified after [imageLoadCallback].
     */
    internal var internalImageLoadCallback: LoadCallback? = null
    /**
     * Actual retries done.
     */
    private var retriesCount = 0
    /**
     * Actual loaded image width.
     */
    private var loadedImageWidth = 0
    /**
     * Actual loaded image height.
     */
    private var loadedImageHeight = 0
    /**
     * Whether the loaded image is animatable.
     */
    var loadedImageAnimatable = false
        private set
    /**
     * Builder for pipeline controllers.
     */
    private val controllerBuilder = Fresco.newDraweeControllerBuilder()
    /**
     * Params of image rounding - circle, corner radius
     */
    private val roundingParams = RoundingParams().apply {
        setRoundingMethod(RoundingParams.RoundingMethod.BITMAP_ONLY)
    }
    /**
     * Controller listener. Stores the loaded image state, retries failed loads and notifies the callbacks.
     */
    private val controllerListener = object : BaseControllerListener<ImageInfo>() {
        // The loaded state is stored before the callbacks run, so a callback that reads
        // imageLoaded or loadedImageAnimatable sees this result.
        override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, anim: Animatable?) {
            // A missing imageInfo leaves the size at 0, which keeps imageLoaded false and
            // suppresses the overlay.
            loadedImageWidth = imageInfo?.width?:0
            loadedImageHeight = imageInfo?.height?:0
            loadedImageAnimatable = anim != null
            imageLoadCallback?.also { callback ->
                callback.onSuccess(id, imageInfo, anim)
            }
            internalImageLoadCallback?.also { callback ->
                callback.onSuccess(id, imageInfo, anim)
            }
        }

        override fun onFailure(id: String?, throwable: Throwable?) {
            // The size is zeroed before retryRequest runs, so its imageLoaded check is false and
            // the request is resubmitted whenever a controller is set.
            loadedImageWidth = 0
            loadedImageHeight = 0
            loadedImageAnimatable = false
            // retriesCount is reset only in submitRequest, so each request gets at most
            // MAX_RETRIES automatic resubmits. Both callbacks still get onFailure for every
            // failure, including the ones that trigger a retry.
            if (retriesCount < MAX_RETRIES) {
                retriesCount++
                retryRequest()
            }else {
                Log.error(this@FrescoDrawable)
            }

            imageLoadCallback?.also { callback ->
                callback.onFailure(id, throwable)
            }
            internalImageLoadCallback?.also { callback ->
                callback.onFailure(id, throwable)
            }
        }
    }
    /**
     * Paint for the image overlay color
     */
    private val overlayPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Actual bounds of this drawable, used to draw the overlay.
     */
    private val overlayBounds = RectF()
    /**
     * Holds the controller and the hierarchy of this drawable.
     */
    private val draweeHolder: DraweeHolder<GenericDraweeHierarchy> = DraweeHolder.create(GenericDraweeHierarchyBuilder.newInstance(context.resources).let {
        it.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
        it.setRoundingParams(roundingParams)
        it.setFadeDuration(80)
        it.build()
    }, context)

    /**
     * Hierarchy of [draweeHolder].
     */
    private val draweeHierarchy: GenericDraweeHierarchy
        get() = draweeHolder.hierarchy

    /**
     * Controller of [draweeHolder].
     */
    private var controller: DraweeController?
        get() = draweeHolder.controller
        set(value) = draweeHolder.setController(value)

    /**
     * Scale type of the actual image.
     */
    var imageScaleType: ScalingUtils.ScaleType
        get() = draweeHierarchy.actualImageScaleType!!
        set(value) {
            draweeHierarchy.setActualImageScaleType(value)
        }
    /**
     * Whether the image is rounded as a circle.
     */
    var isCircle: Boolean
        get() = roundingParams.roundAsCircle
        set(value) {
            roundingParams.apply{
                setRoundAsCircle(value)
            }
            draweeHierarchy.setRoundingParams(roundingParams)
        }
    /**
     * Corner radius of the image; reads the first corner.
     */
    var cornersRadius: Float
        get() = roundingParams.cornersRadii?.get(0)?:0f
        set(value) {
            roundingParams.apply{
                setCornersRadius(value)
            }
            draweeHierarchy.setRoundingParams(roundingParams)
        }

    /**
     * Color drawn over the loaded image; 0 disables the overlay.
     */
    var imageOverlayColor:Int = 0
        set(value) {
            field = value
            overlayPaint.color = value
        }

    /**
     * Sets the background drawable of the hierarchy.
     */
    fun setBackground(value: Drawable?) {
        draweeHierarchy.setBackgroundImage(value)
    }

    /**
     * Sets the retry drawable of the hierarchy.
     */
    fun setRetryDrawable(value: Drawable?) {
        draweeHierarchy.setRetryImage(value)
    }


    /**
     * Sets the placeholder drawable of the hierarchy.
     */
    fun setPlaceholder(value: Drawable?) {
        draweeHierarchy.setPlaceholderImage(value)
    }

    /**
     * Sets the failure drawable of the hierarchy by resource id.
     */
    fun setFailureDrawable(value: Int) {
        draweeHierarchy.setFailureImage(value)
    }

    /**
     * Fade duration of the hierarchy.
     */
    var fadeDuration: Int
        get() = draweeHierarchy.fadeDuration
        set(value) {
            draweeHierarchy.fadeDuration = value
        }

    /**
     * Checks if image is loaded.
     * Loaded means a controller is set and the loaded image has a positive width and height.
     */
    val imageLoaded: Boolean
        get() {
            // Without a controller this is false even if a size was stored earlier.
            return controller?.let {
                loadedImageWidth > 0 &&
                        loadedImageHeight > 0
            }?:false
        }

    /**
     * Sets mount.
     * Drawable will use hierarchy details.
     */
    fun mount() {
        setCurrent(draweeHolder.topLevelDrawable)
        draweeHolder.onAttach()
    }

    /**
     * Sets unmount.
     * Drawable will be stub.
     */
    fun unmount() {
        draweeHolder.onDetach()
        setCurrent(noOpDrawable)
    }

    /** Pass touch event to the holder **/
    fun onTouchEvent(event: MotionEvent,host: View): Boolean {
        return draweeHolder.onTouchEvent(event)
    }

    /**
     * Keeps [overlayBounds] in sync with the drawable bounds.
     */
    override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        super.setBounds(left, top, right, bottom)
        // The overlay uses the same rectangle as the drawable, so it covers exactly the area given
        // to setBounds.
        overlayBounds.set(left.toFloat(),
                top.toFloat(),
                right.toFloat(),
                bottom.toFloat())
    }

    /**
     * Draws the image, then the overlay color when it is set and the image is loaded.
     * @see [overlayBounds]
     */
    override fun draw(canvas: Canvas) {
        draweeHolder.onDraw()
        super.draw(canvas)
        if (imageOverlayColor != 0) {
            if (imageLoaded) {
                if (isCircle) {
                    // Half of the shorter side. For 100 x 60 bounds the radius is 30, so
                    // non-square bounds give a pill shape rather than a circle.
                    val radius = min(overlayBounds.width() / 2, overlayBounds.height() / 2)
                    canvas.drawRoundRect(overlayBounds, radius, radius, overlayPaint)
                } else {
                    canvas.drawRoundRect(overlayBounds, cornersRadius, cornersRadius, overlayPaint)
                }
            }
        }
    }

    /**
     * Starts loading [uri], resized to [targetSize] when it is given.
     * Resets the loaded state and the retry counter and sets [controllerListener] on the new controller.
     */
    fun submitRequest(uri: Uri,targetSize: ImageSize? = null) {
        // The reset comes before the new controller is built, so the previous image's size can't
        // make imageLoaded true for the new uri, and the new uri starts with a full retry budget.
        retriesCount = 0
        loadedImageWidth = 0
        loadedImageHeight = 0
        loadedImageAnimatable = false
        controller = controllerBuilder.reset().apply {
            setAutoPlayAnimations(true)
            setImageRequest(
                ImageRequestBuilder.newBuilderWithSource(uri).also {
                    it.setRotationOptions(ImageLoaderConfig.imageRequestOption())
                    // The same value is passed for both dimensions, so a size of 200 pixels
                    // requests 200 x 200.
                    targetSize?.also { size ->
                        it.setResizeOptions(ResizeOptions.forDimensions(size.pixelsSize, size.pixelsSize))
                    }

                    // When there is no filter, or it rejects the uri, the request keeps the cache
                    // choice set up to this point.
                    ImageLoaderConfig.smallCacheFilter()?.also { block ->
                        if (block(uri)) {
                            /**Use the small image cache for accepted uris**/
                            it.setCacheChoice(ImageRequest.CacheChoice.SMALL)
                        }
                    }
                }.build()
            )
            // The builder is evaluated before the assignment to controller, so this reads the
            // controller the holder still has.
            setOldController(controller)
            setCallerContext(null)
            // Every new controller gets the same listener, so retries and callbacks work for each
            // submitted request.
            setControllerListener(controllerListener)
        }.build()
    }

    /**
     * Resets the loaded state and removes the controller.
     */
    fun clear() {
        loadedImageWidth = 0
        loadedImageHeight = 0
        loadedImageAnimatable = false
        controller = null
    }


    /**
     * Resubmits the current request if the image is not loaded.
     */
    fun retryRequest() {
        // With no controller nothing is resubmitted, but a retry from the failure listener has
        // still used up one of its MAX_RETRIES.
        controller?. let {controller ->
            if (!imageLoaded) {
                draweeHierarchy.reset()
                ReflectionHolder.submitRequest(controller)
            }
        }
    }


    /** Drawable that draws nothing **/
    class NoOpDrawable: Drawable() {
        override fun draw(canvas: Canvas) {}
        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: ColorFilter?) {}
        @Suppress("OverridingDeprecatedMember")
        override fun getOpacity(): Int { return PixelFormat.UNKNOWN }
    }

    /** Calls the non-public submit method of [AbstractDraweeController] through reflection **/
    private object ReflectionHolder {
        /**
         * This lookup runs once, when ReflectionHolder is first used. If the method is missing,
         * the first use fails with ExceptionInInitializerError and every later use fails with
         * NoClassDefFoundError.
         */
        private val submitRequestMethod: Method =
            try {
                AbstractDraweeController::class.java.getDeclaredMethod("submitRequest").also {
                    // The method is not public, so it can only be called once it is made
                    // accessible.
                    it.isAccessible = true
                }
            }catch (e: NoSuchMethodException) {
                throw RuntimeException("Can't find submitRequest method in AbstractDraweeController")
            }

        fun submitRequest(draweeController: DraweeController) {
            try {
                // The controller is the receiver and no arguments are passed. Any failure,
                // including an exception thrown inside the called method, surfaces as the
                // RuntimeException below, and the original exception is not attached to it.
                submitRequestMethod(draweeController)
            }catch (e: Exception) {
                throw RuntimeException("Can't invoke submitRequest method in AbstractDraweeController")
            }
        }

    }

}
