/*
 * Hosts a TextureView inside a CameraContainerView and drives a CameraSession for preview,
 * capture, flash, tap focus and pinch zoom. start() records the wanted mode and sets
 * cameraStarted, but a session opens only once both cameraStarted is set and a surface texture
 * exists, so whichever of start or onSurfaceTextureAvailable comes last opens it. stop() and
 * surface destruction close the session. Touch events pass through gesture and scale detectors
 * that switch cameras, focus or zoom. The Delegate methods report the session's preview size and
 * orientation to the container for layout.
 */
package cat.face.camera

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.GestureDetector.SimpleOnGestureListener
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.TextureView
import android.view.View
import android.widget.Toast
import cat.face.RoundedFrameLayout
import cat.face.core.util2.toActivitySafe
import com.android.camera.rotateAndMirrorBitmap
import kotlin.math.ceil
import kotlin.math.max

@SuppressLint("ViewConstructor")
class CameraView(
    val activity: Activity,
    val parameters: CameraParameters,
    defaultCameraMode: CameraParameters.Mode = CameraParameters.Mode.BACK,
    defaultFlashMode: CameraParameters.Flash = CameraParameters.Flash.OFF
) : RoundedFrameLayout(activity), TextureView.SurfaceTextureListener,
    CameraContainerView.Delegate {

    /**
     * When set, a confirmed single tap calls this instead of focusing; a long press still focuses.
     */
    var customOnTapAction: ((CameraView) -> Unit)? = null
    var currentCameraMode = defaultCameraMode
        private set
    var currentFlashMode = defaultFlashMode
        private set
    /**
     * Records that preview is wanted, separately from whether a session exists, so a later surface
     * can open one.
     */
    private var cameraStarted = false
    /**
     * Null until the texture is available and again after it is destroyed; startPreview needs it.
     */
    private var cameraSurfaceTexture: SurfaceTexture? = null
    private val textureView = TextureView(activity)
    private val cameraContainerView = CameraContainerView(context, textureView, this)
    private var cameraSession: CameraSession? = null
    private val focusController = CameraFocusViewController(this)
    /**
     * Read by draw for the white overlay; cleared by the callback passed to CameraSession.open.
     */
    private var frontalFlash = false

    init {
        // A ViewGroup skips its own drawing by default, which would keep the overlay in draw from
        // ever appearing.
        setWillNotDraw(false)
        textureView.surfaceTextureListener = this
        addView(cameraContainerView)
        setOnTouchListener(OnCameraTouchListener(activity))
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // Semi-transparent white overlay acts as a flash for the front camera
        if (frontalFlash) {
            canvas.drawColor(0xbbffffff.toInt())
        }
    }

    fun start() {
        start(currentCameraMode)
    }

    fun start(mode: CameraParameters.Mode) {
        // The requested mode is compared before the FRONT fallback below, so start(FRONT) on a
        // device without a front camera goes on, becomes BACK, and leaves the running session
        // alone.
        if (cameraStarted && mode == currentCameraMode) {
            return
        }
        focusController.reset()

        val mode = if (CameraSession.hasFrontalCamera() && mode == CameraParameters.Mode.FRONT) {
            CameraParameters.Mode.FRONT
        } else {
            CameraParameters.Mode.BACK
        }
        // Switching modes closes the old session with keep false; the same mode keeps it, and
        // startPreview then does nothing.
        if (cameraSession != null && mode != currentCameraMode) {
            stop(false)
        }
        currentCameraMode = mode
        parameters.cameraModeListener?.invoke(currentCameraMode)
        // Set even without a surface, so onSurfaceTextureAvailable can open the session later.
        cameraStarted = true
        if (cameraSurfaceTexture != null) {
            startPreview()
        }
    }

    fun toggleMode() {
        if (currentCameraMode == CameraParameters.Mode.FRONT) {
            start(CameraParameters.Mode.BACK)
        } else {
            start(CameraParameters.Mode.FRONT)
        }
    }

    fun stop() {
        stop(true)
    }

    fun stop(keep: Boolean) {
        // Returns only when nothing was requested and no session is open.
        if (!cameraStarted && cameraSession == null) {
            return
        }

        cameraStarted = false

        stopPreview(keep)
    }

    fun setFlashMode(flash: CameraParameters.Flash) {
        // OFF is always accepted. Other modes are silently ignored unless they are in
        // parameters.flashModes.
        if (flash != CameraParameters.Flash.OFF) {
            val supportedModes = parameters.flashModes
            if (supportedModes == null || !supportedModes.contains(flash)) {
                return
            }
        }
        currentFlashMode = flash
        cameraSession?.flashMode = flash
    }

    fun toggleFlashMode() {
        // The back camera cycles through flashModes in order: with [OFF, ON, AUTO] and AUTO
        // current, idx 2 equals size - 1, so it wraps to OFF. A current mode missing from the list
        // gives idx -1 and picks the first entry. An empty list gives OFF, and a null list does
        // nothing.
        if (currentCameraMode == CameraParameters.Mode.BACK) {
            val supportedModes = parameters.flashModes
            if (supportedModes != null) {
                if (supportedModes.isNotEmpty()) {
                    val idx = supportedModes.indexOf(currentFlashMode)
                    if (idx < supportedModes.size - 1) {
                        setFlashMode(supportedModes[idx + 1])
                    } else {
                        setFlashMode(supportedModes[0])
                    }
                } else {
                    setFlashMode(CameraParameters.Flash.OFF)
                }
            }
        } else if (currentCameraMode == CameraParameters.Mode.FRONT) {
            val supportedModes = parameters.flashModes
            // The front camera only flips between ON and OFF, and only when at least two modes are
            // listed; setFlashMode still rejects ON if it is not in the list.
            if ((supportedModes?.size ?: 0) > 1) {
                if (currentFlashMode == CameraParameters.Flash.ON) {
                    setFlashMode(CameraParameters.Flash.OFF)
                } else {
                    setFlashMode(CameraParameters.Flash.ON)
                }
            }
        }
    }

    fun takeJpegPhoto() {
        takePhoto(false)
    }

    fun takePhoto() {
        var takePicture = true
        // With flash off, a TextureView snapshot goes to fastPhotoCallback in place of a real
        // capture; if the snapshot is null, it falls back to takePhoto(true).
        if (currentFlashMode == CameraParameters.Flash.OFF) {
            val bitmap = takeSnapshot()
            if (bitmap != null) {
                takePicture = false
                parameters.fastPhotoCallback?.invoke(bitmap)
            }
        }

        if (takePicture) {
            takePhoto(true)
        }
    }

    fun takePhoto(fast: Boolean) {
        // The front camera has no flash, so the screen itself is lit white at full brightness.
        if (currentCameraMode == CameraParameters.Mode.FRONT && currentFlashMode == CameraParameters.Flash.ON) {
            setFrontalFlashEnabled(true)
            // The white overlay and full brightness get 300 ms to reach the screen before capture.
            // The callback given to CameraSession.open turns them off again.
            Handler(Looper.getMainLooper()).postDelayed({
                cameraSession?.takePhoto(fast)
            }, 300L)
        } else {
            cameraSession?.takePhoto(fast)
        }
    }

    fun takeSnapshot(): Bitmap? {
        var result: Bitmap? = null
        textureView.let {
            // Scales the larger side down to bitmapLimit: a 1000x2000 view with a limit of 1000
            // gives scale 0.5, so 500x1000.
            var w = it.width.toFloat()
            var h = it.height.toFloat()
            val maxSize = max(w, h)
            if (maxSize > parameters.bitmapLimit) {
                val scale = (parameters.bitmapLimit / maxSize).toDouble()
                w = ceil(w * scale).toFloat()
                h = ceil(h * scale).toFloat()
            }
            result = it.getBitmap(w.toInt(), h.toInt())
            val isFrontCamera = cameraSession?.isFrontCamera() ?: false
            // Align the preview frame with the sensor orientation
            val orientation = (cameraSession?.currentOrientation() ?: 0) -
                (if (isFrontCamera) 270 else 90)
            // getBitmap gives null while the surface is not available
            if (orientation != 0 && result != null) {
                result = rotateAndMirrorBitmap(result!!, orientation, isFrontCamera)
            }
        }
        return result
    }

    private fun setFrontalFlashEnabled(enabled: Boolean) {
        frontalFlash = enabled
        invalidate()
        // A brightness of 1.0 forces full screen brightness, and -1.0 returns the window to the
        // user's setting.
        context.toActivitySafe()?.let { activity ->
            val lp = activity.window.attributes
            lp.screenBrightness = if (enabled) 1.0f else -1.0f
            activity.window.attributes = lp
        }
    }

    private fun startPreview() {
        try {
            // Does nothing if a session already exists or there is no surface. Any exception closes
            // a session it leaves, so a later start opens a new one, and shows a toast.
            if (cameraSession == null && cameraSurfaceTexture != null) {
                cameraSession = CameraSession.open(
                    currentCameraMode,
                    currentFlashMode,
                    parameters,
                ) {
                    setFrontalFlashEnabled(false)
                }

                // A null session leaves cameraSession null, so a later start or surface arrival
                // tries again.
                if (cameraSession == null) {
                    return
                }
                // The container re-measures so it picks up the new session's preview size through
                // the Delegate methods.
                cameraContainerView.requestLayout()
                cameraSession?.setPreview(cameraSurfaceTexture!!)
                cameraSession?.startPreview(activity)
            }
        } catch (e: Exception) {
            stopPreview(false)
            Toast.makeText(context, "Can't connect to camera", Toast.LENGTH_SHORT).show()
        }
    }

    private fun stopPreview(keep: Boolean) {
        // Cleared unconditionally, so the next startPreview always opens a fresh session.
        cameraSession?.stopPreview(keep)
        cameraSession = null
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        cameraSurfaceTexture = surface
        // The surface may arrive after start(); this is where a pending preview finally opens.
        if (cameraStarted) {
            startPreview()
        }
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        cameraSurfaceTexture = surface
    }

    /**
     * Returning true lets the TextureView release the texture. cameraStarted stays set, so the
     * preview reopens when a new surface arrives.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = true.also {
        stopPreview(true)
        cameraSurfaceTexture = null
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        cameraSurfaceTexture = surface
    }

    override fun getDisplayOrientation(): Int {
        // Defaults to 0 until a session exists; the preview size getters below default to 0 the
        // same way.
        return cameraSession?.displayOrientation ?: 0
    }

    override fun isCameraPreviewAvailable(): Boolean {
        return cameraSession?.previewSize() != null
    }

    override fun getCameraPreviewWidth(): Int {
        return cameraSession?.previewSize()?.width ?: 0
    }

    override fun getCameraPreviewHeight(): Int {
        return cameraSession?.previewSize()?.height ?: 0
    }

    override fun isCropCenterPreview(): Boolean {
        return parameters.cropCenterPreview
    }

    private inner class OnCameraTouchListener(context: Context) :
        ScaleGestureDetector.OnScaleGestureListener,
        View.OnTouchListener {
        private val simpleOnGestureListener: SimpleOnGestureListener = object :
            SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                if (CameraSession.hasFrontalCamera()) {
                    toggleMode()
                    return true
                }
                return false
            }

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                customOnTapAction?.let {
                    it(this@CameraView)
                } ?: focusAt(e.x.toInt(), e.y.toInt())
                return true
            }

            override fun onLongPress(e: MotionEvent) {
                focusAt(e.x.toInt(), e.y.toInt())
            }

            private fun focusAt(x: Int, y: Int) {
                cameraSession?.let { session ->
                    val fx = cameraContainerView.mapX(x)
                    val fy = cameraContainerView.mapY(y)
                    val vw = cameraContainerView.previewMeasuredWidth()
                    val vh = cameraContainerView.previewMeasuredHeight()

                    session.focusAt(fx, fy, vw, vh)
                }
                // The focus indicator is shown even when no session is open.
                focusController.showAt(x, y)
            }
        }
        private val gestureDetector = GestureDetector(context, simpleOnGestureListener)
        private val scaleGestureDetector = ScaleGestureDetector(context, this)

        /**
         * Every event feeds both detectors, and returning true consumes all touches on this view.
         */
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            gestureDetector.onTouchEvent(event)
            scaleGestureDetector.onTouchEvent(event)
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            cameraSession?.let { session ->
                val scale = detector.scaleFactor
                // Each scale callback adds the incremental change: zoom 1.0 with scaleFactor 1.1
                // becomes 1.1.
                val newZoom = session.zoomLevel + scale - 1
                session.zoomLevel = newZoom
            }
            return true
        }

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            // Returning true keeps the detector sending onScale for the rest of the gesture.
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
        }
    }

}
