/*
 * Wraps one opened legacy android.hardware.Camera, reached through CameraManager.CameraProxy, and
 * keeps its preview, focus, zoom, flash and picture rotation in line with the settings in
 * CameraParameters. A session is built only through open(). The expected order is setPreview with
 * a texture, then startPreview, which writes one batch of parameters, sets the display orientation
 * and starts a device-orientation listener. takePhoto and focusAt run while the preview is active,
 * and stopPreview hands the camera back to CameraHolder. Every later parameter change (zoom,
 * flash, focus, rotation) reads fresh parameters from the camera, edits them and writes them back
 * through setCameraParameters, which also reports the current flash mode.
 */
package cat.face.camera

import android.app.Activity
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Build
import android.util.Log
import android.view.OrientationEventListener
import com.android.camera.CameraHardwareException
import com.android.camera.CameraHolder
import com.android.camera.CameraManager
import com.android.camera.CameraUtils
import kotlin.math.max
import kotlin.math.min

/**
 * The constructor is private, so a session can only be created by open(), which first obtains the
 * camera from CameraHolder.
 */
class CameraSession private constructor(
    private val camera: CameraManager.CameraProxy,
    openFlashMode: CameraParameters.Flash,
    private val sessionParams: CameraParameters,
    private val onPhotoTaken: () -> Unit
) {
    /**
     * Gets the picture rotation from setOutputOrientation each time it changes, with 90 passed
     * when the rotation is still unknown.
     */
    var cameraOrientationListener: CameraOrientationListener? = null

    /**
     * Created on the first startPreview and reused after that; startPreview enables it and
     * stopPreview disables it.
     */
    private var innerOrientationEventListener: OnOrientationChange? = null

    companion object {
        /**
         * The flash value is only stored here as the initial flashMode. It reaches the camera when
         * initParameters runs in startPreview.
         */
        @Throws(CameraHardwareException::class)
        fun open(
            mode: CameraParameters.Mode,
            flash: CameraParameters.Flash,
            parameters: CameraParameters,
            onPhotoTaken: () -> Unit
        ): CameraSession {
            val holder = CameraHolder.instance()
            val camera = holder.open(mode.id())

            return CameraSession(
                camera,
                flash,
                parameters,
                onPhotoTaken
            )
        }

        /**
         * Counts cameras only and does not check which way they face, so any device with two or
         * more cameras returns true.
         */
        fun hasFrontalCamera() = CameraHolder.instance().getNumberOfCameras() > 1
    }

    /**
     * The property initializer does not run this setter, so the zoom is first written to the
     * camera by initParameters.
     */
    var zoomLevel: Float=0f
        set(value) {
            // Clamps to the range 0..1, so 1.7 becomes 1 and -0.2 becomes 0; the zoom index is
            // then level times maxZoom, truncated, e.g. 0.5 × 30 gives 15.
            field = max(0f, min(1f, value))
            try {
                val parameters = camera.getParameters()
                if (parameters != null) {
                    if (parameters.isZoomSupported) {
                        parameters.zoom = (zoomLevel * parameters.maxZoom).toInt()
                    }
                    setCameraParameters(parameters)
                }
            } catch (e: Exception) {
                Log.d("CameraSession", "", e)
            }
        }

    /**
     * Set by initCameraDisplayOrientation and read by focusAt and setCameraPictureOrientation; it
     * stays unknown (-1) until the first startPreview.
     */
    var displayOrientation = OrientationEventListener.ORIENTATION_UNKNOWN
    /**
     * Rotation written into picture parameters and checked by takePhoto to report the picture's
     * orientation.
     */
    private var outputOrientation = OrientationEventListener.ORIENTATION_UNKNOWN
    /**
     * Last rotation written to the parameters; it lets unchanged writes be skipped and is returned
     * by currentOrientation.
     */
    private var lastPictureOrientation = OrientationEventListener.ORIENTATION_UNKNOWN
    /**
     * Assigning a value stores it and writes the flash string for the current camera facing; the
     * listener is then told through setCameraParameters.
     */
    var flashMode = openFlashMode
        set(value) {
            field = value
            try {
                val parameters = camera.getParameters()
                if (parameters != null) {
                    parameters.flashMode = flashMode.parametersString(isFrontCamera())
                    setCameraParameters(parameters)
                }
            } catch (e: Exception) {
                Log.d("CameraSession", "", e)
            }
        }

    init {
        // The listener is registered only when one is configured at construction; detection itself
        // starts in startPreview.
        if (sessionParams.faceDetectionListener != null) {
            camera.setFaceDetectionListener(object : Camera.FaceDetectionListener {
                override fun onFaceDetection(faces: Array<Camera.Face>, camera: Camera) {
                    // Preview size is read again on every callback, so the sizes passed along
                    // match the current preview; faces are dropped when parameters are
                    // unavailable.
                    val size = previewSize()

                    if (size != null) {
                        sessionParams.faceDetectionListener?.invoke(faces, size.width, size.height)
                    }
                }
            })
        }
    }

    fun isFrontCamera() = camera.cameraId == CameraParameters.Mode.FRONT.id()

    fun previewSize() = camera.getParameters()?.previewSize


    /**
     * A forced display rotation takes priority over the last rotation written to the camera.
     */
    fun currentOrientation() = sessionParams.forcedDisplayRotation ?: lastPictureOrientation

    fun startPreview(activity: Activity) {

        // This runs before initCameraDisplayOrientation, so on the first start displayOrientation
        // is still -1 and the picture rotation comes from the display's rotation; later starts
        // reuse the stored value.
        initParameters(activity)
        initCameraDisplayOrientation(activity)

        if (innerOrientationEventListener == null) {
            innerOrientationEventListener = OnOrientationChange(activity)
        }
        innerOrientationEventListener?.enable()

        // Face detection is started only after the preview is running, which the legacy Camera API
        // requires.
        camera.startPreview()
        if (sessionParams.faceDetectionListener != null) {
            camera.startFaceDetection()
        }
    }

    fun stopPreview(keep: Boolean) {
        innerOrientationEventListener?.disable()
        camera.stopPreview()
        // keep() is called before release() only when the caller asks for it.
        if (keep) {
            CameraHolder.instance().keep()
        }
        CameraHolder.instance().release()
    }

    fun takePhoto(fast: Boolean) {
        // Only the JPEG callback is supplied; the shutter, raw and postview callbacks are null.
        camera.takePicture(null, null, null, object : Camera.PictureCallback {
            override fun onPictureTaken(data: ByteArray, camera: Camera) {
                if (!sessionParams.oneShotMode) {
                    try {
                        // The Camera API stops the preview after takePicture, so the preview is
                        // restarted here unless oneShotMode is set.
                        camera.startPreview()
                    } catch (ignored: Exception) {
                    }
                }
                // Runs after the preview restart and before the photo callbacks.
                onPhotoTaken()

                // The fast path hands over a decoded bitmap; the other path hands over the raw
                // JPEG bytes.
                if (fast) {
                    sessionParams.fastPhotoCallback?.invoke(
                        CameraUtils.decodeCameraBitmap(
                            data,
                            isFrontCamera()
                        )
                    )
                } else {
                    // The flag is true for rotations 0 and 180 and false for 90 and 270; with an
                    // unknown rotation, -1 % 180 is -1, so it is false.
                    sessionParams.photoCallback?.invoke(
                        data,
                        isFrontCamera(),
                        outputOrientation % 180 == 0
                    )
                }
            }
        })
    }

    fun focusAt(x: Int, y: Int, width: Int, height: Int) {
        try {
            val parameters = camera.getParameters()
            if (parameters != null) {
                val meteringAreaSupported = CameraUtils.isMeteringAreaSupported(parameters)
                val focusAreaSupported = CameraUtils.isFocusAreaSupported(parameters)

                if (meteringAreaSupported || focusAreaSupported) {
                    // Switches the focus mode to auto so the autoFocus call below uses the tapped
                    // areas; continuous focus comes back only when initParameters runs again.
                    enableAutoFocusMode(parameters)

                    val touchPoint = CameraUtils.convertTouchPoint(x,y,width,height,isFrontCamera(),displayOrientation)

                    // The tap area is sized at a tenth of the preview, e.g. 1920×1080 gives
                    // 192×108.
                    val sizeX = (0.1f * parameters.previewSize.width).toInt()
                    val sizeY = (0.1f * parameters.previewSize.height).toInt()
                    if (meteringAreaSupported) {
                        val meteringRect = Rect()
                        CameraUtils.calculateTapArea(
                            sizeX,
                            sizeY,
                            1f,
                            touchPoint.x,
                            touchPoint.y,
                            meteringRect
                        )
                        // A weight of 1000 is the highest weight Camera.Area accepts.
                        parameters.meteringAreas = listOf(Camera.Area(meteringRect, 1000))
                    }
                    if (focusAreaSupported) {
                        val focusRect = Rect()
                        CameraUtils.calculateTapArea(
                            sizeX,
                            sizeY,
                            1f,
                            touchPoint.x,
                            touchPoint.y,
                            focusRect
                        )
                        parameters.focusAreas = listOf(Camera.Area(focusRect, 1000))
                    }

                    setCameraParameters(parameters)
                    // The focus result is ignored; the areas stay set until parameters are written
                    // again.
                    camera.autoFocus(Camera.AutoFocusCallback { _, _ -> })
                }
            }
        } catch (e: Exception) {
            // Any failure, including a missing preview size or a busy camera, is logged at debug
            // level and swallowed.
            Log.d("CameraSession", "", e)
        }
    }

    /**
     * Must come before startPreview for the preview frames to reach the texture.
     */
    fun setPreview(surfaceTexture: SurfaceTexture) {
        camera.setPreviewTexture(surfaceTexture)
    }

    /**
     * Nothing is configured when the camera returns no parameters; otherwise all changes are
     * collected and written in one setParameters call at the end.
     */
    private fun initParameters(activity: Activity) {
        val parameters = camera.getParameters()

        if (parameters != null) {
            enableAutoPhotoMode(parameters)

            parameters.pictureFormat = ImageFormat.JPEG
            parameters.previewFormat = ImageFormat.YV12

            setCameraPictureOrientation(activity, parameters)
            enableAntibanding(parameters)
            enableWhiteBalance(parameters)

            // Sets a vendor key as a plain string; cameras that do not recognise it are expected
            // to ignore it.
            setRearLensDistortionCorrection(parameters, sessionParams.lensDistortionCorrection)

            enableVideoStabilization(parameters)
            enableContinuousFocusMode(parameters)

            // Flash and zoom are applied again from the fields, so values set before the preview
            // started take effect here.
            parameters.flashMode = flashMode.parametersString(isFrontCamera())
            if (parameters.isZoomSupported) {
                parameters.zoom = (zoomLevel * parameters.maxZoom).toInt()
            }

            // The three parts of the size tuple are passed on unchanged; the matching rules belong
            // to CameraUtils, and a null result keeps the camera default.
            val bestPreviewSize = CameraUtils.getBestPreviewSize(
                parameters, sessionParams.previewSize.first,
                sessionParams.previewSize.second,
                sessionParams.previewSize.third
            )
            if (bestPreviewSize != null) {
                parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height)
            }

            val bestPictureSize = CameraUtils.getBestPictureSize(
                parameters, sessionParams.pictureSize.first,
                sessionParams.pictureSize.second,
                sessionParams.pictureSize.third
            )
            if (bestPictureSize != null) {
                parameters.setPictureSize(bestPictureSize.width, bestPictureSize.height)
            }

            val bestRange = CameraUtils.getBestPreviewFpsRange(parameters)
            if (bestRange != null) {
                // Index 0 is used as the minimum and index 1 as the maximum preview frame rate.
                parameters.setPreviewFpsRange(bestRange[0], bestRange[1])
            }

            setCameraParameters(parameters)

        }
    }

    /**
     * Write errors are logged and swallowed, and the flash listener fires after every attempt,
     * even a failed one or a zoom or rotation change.
     */
    private fun setCameraParameters(parameters: Camera.Parameters) {
        try {
            camera.setParameters(parameters)
        } catch (t: Throwable) {
            Log.e("CameraSession", "", t)
        }

        sessionParams.flashModeListener?.invoke(flashMode)
    }

    private fun enableAntibanding(parameters: Camera.Parameters) {
        // These helpers change a setting only when the camera lists the wanted mode; when the list
        // is null or lacks the mode, the driver default stays.
        parameters.supportedAntibanding.nonNullAndContains(Camera.Parameters.ANTIBANDING_AUTO) {
            parameters.antibanding = it
        }
    }


    private fun enableWhiteBalance(parameters: Camera.Parameters) {
        parameters.supportedWhiteBalance.nonNullAndContains(Camera.Parameters.WHITE_BALANCE_AUTO) {
            parameters.whiteBalance = it
        }
    }


    private fun enableAutoPhotoMode(parameters: Camera.Parameters) {
        parameters.supportedSceneModes.nonNullAndContains(Camera.Parameters.SCENE_MODE_AUTO) {
            parameters.sceneMode = it
        }
    }

    private fun enableVideoStabilization(parameters: Camera.Parameters) {
        if (parameters.isVideoStabilizationSupported) {
            // Stabilization is left off when Build.PRODUCT equals this literal, even if the camera
            // reports support.
            val buggyHardware = Build.PRODUCT == "volantis"
            if (!buggyHardware) {
                parameters.videoStabilization = true
            }
        }
    }

    private fun enableContinuousFocusMode(parameters: Camera.Parameters) {
        parameters.supportedFocusModes.nonNullAndContains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) {
            parameters.focusMode = it
        }
    }

    private fun enableAutoFocusMode(parameters: Camera.Parameters) {
        parameters.supportedFocusModes.nonNullAndContains(Camera.Parameters.FOCUS_MODE_AUTO) {
            parameters.focusMode = it
        }
    }

    /*
     Sets Rear Lens Distortion Correction mode ON or OFF.
     */
    private fun setRearLensDistortionCorrection(p: Camera.Parameters, on: Boolean) {
        // Any Throwable from setting the key is ignored, so a failure never stops initParameters.
        try {
            val paramRearLensDistortionStringKey = "rear-lens-distortion-correction"
            val paramRearLensDistortionCorrectionOnValue = "on"
            val paramRearLensDistortionCorrectionOffValue = "off"
            p.set(
                paramRearLensDistortionStringKey, if (on)
                    paramRearLensDistortionCorrectionOnValue
                else
                    paramRearLensDistortionCorrectionOffValue
            )
        } catch (ignored: Throwable) {
        }
    }

    private fun initCameraDisplayOrientation(activity: Activity) {
        // The result is stored so that focusAt can map touch points and later starts can derive
        // the picture rotation.
        displayOrientation = CameraUtils.getDisplayOrientation(
            CameraUtils.getDisplayRotation(activity),
            camera.cameraId
        )
        camera.setDisplayOrientation(displayOrientation)
    }


    private fun setCameraPictureOrientation(activity: Activity, p: Camera.Parameters) {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(camera.cameraId, info)
        // The display-rotation branch is taken when the activity requests any orientation other
        // than -1, or when no display orientation has been computed yet.
        if (activity.requestedOrientation != OrientationEventListener.ORIENTATION_UNKNOWN || displayOrientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            val windowManager = activity.windowManager
            val display = windowManager.defaultDisplay
            setOutputOrientation(
                CameraUtils.getPictureRotation(
                    display.rotation,
                    camera.cameraId
                )
            )
        } else {
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // A front camera mirrors the angle: 90 gives 270, and 0 gives 360 % 360 = 0.
                setOutputOrientation((360 - displayOrientation) % 360)
            } else {
                setOutputOrientation(displayOrientation)
            }
        }

        // The rotation is written only when it differs from the last value written.
        if (lastPictureOrientation != outputOrientation) {
            p.setRotation(outputOrientation)
            lastPictureOrientation = outputOrientation

        }
    }


    private fun setOutputOrientation(newOutputOrientation: Int) {
        outputOrientation = newOutputOrientation
        cameraOrientationListener?.setOrientation(if (outputOrientation !=
            OrientationEventListener.ORIENTATION_UNKNOWN
        ) {
            outputOrientation
        } else {
            90
        })
    }


    /**
     * An inner class, so it reads the enclosing session's camera, sessionParams and
     * outputOrientation directly.
     */
    private inner class OnOrientationChange internal constructor(context: Context) :
        OrientationEventListener(context) {
        private var isEnabled = false

        init {
            // Disabled at creation, so sensor events arrive only after startPreview calls
            // enable().
            disable()
        }

        /**
         * Mirrors the state set through enable() and disable() below.
         */
        internal fun isEnabled() = isEnabled

        override fun onOrientationChanged(orientation: Int) {
            // Readings of -1, given when the device lies flat, are skipped so the last rotation
            // stays in place.
            if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                val newOrientation = CameraUtils.getPictureRotation(
                    sessionParams.forcedDisplayRotation ?:
                    orientation,
                    camera.cameraId
                )
                // Parameters are rewritten only when the rotation actually changes, not on every
                // sensor event.
                if (newOrientation != outputOrientation) {
                    setOutputOrientation(newOrientation)

                    try {
                        val parameters = camera.getParameters()
                        if (parameters != null) {
                            parameters.setRotation(outputOrientation)
                            setCameraParameters(parameters)
                        }
                    } catch (t: Throwable) {
                        Log.e("CameraSession", "", t)
                    }

                    // Updated even if writing the parameters failed, so currentOrientation follows
                    // the sensor rather than the camera.
                    lastPictureOrientation = outputOrientation
                }
            }
        }

        override fun enable() {
            isEnabled = true
            super.enable()
        }

        override fun disable() {
            isEnabled = false
            super.disable()
        }
    }
}

// Runs the lambda with the key only when the list exists and contains it.
private fun List<String>?.nonNullAndContains(key: String, lambda: (String) -> Unit) {
    // The lambda receives the key itself, not the list element.
    if (this != null && this.contains(key)) {
        lambda(key)
    }
}
