/*
 * Holds one fixed camera configuration: sizes, switches, allowed flash modes and optional
 * callbacks, all set once through the constructor. Mode maps a facing to a camera id through
 * CameraHolder, and Flash turns a flash choice into a camera parameter string that depends on the
 * facing.
 */
package cat.face.camera

import android.graphics.Bitmap
import android.hardware.Camera
import com.android.camera.CameraHolder

/**
 * Every callback and flashModes default to null, so callers must null-check before use.
 */
class CameraParameters(
    val cropCenterPreview: Boolean = true,
    val forcedDisplayRotation: Int? = null,

    val lensDistortionCorrection: Boolean = false,
    val oneShotMode: Boolean = false,

    val previewSize: Triple<Int, Int, Int> = DEFAULT_PREVIEW_SIZE,
    val pictureSize: Triple<Int, Int, Int> = DEFAULT_PICTURE_SIZE,

    val flashModes: Array<out Flash>? = null,

    val cameraModeListener: ((mode: Mode) -> Unit)? = null,
    val flashModeListener: ((flash: Flash) -> Unit)? = null,
    val photoCallback: ((data: ByteArray, isFrontCamera: Boolean, albumOrientation: Boolean) -> Unit)? = null,
    val fastPhotoCallback: ((bitmap: Bitmap) -> Unit)? = null,
    val faceDetectionListener: ((faces: Array<Camera.Face>?, w: Int, h: Int) -> Unit)? = null,
    // Longest side of a preview snapshot
    val bitmapLimit: Float = DEFAULT_PREVIEW_WIDTH.toFloat()
) {
    companion object {
        const val DEFAULT_PREVIEW_WIDTH = 1920
        const val DEFAULT_PREVIEW_HEIGHT = 1080
        const val DEFAULT_PICTURE_WIDTH = 1920
        const val DEFAULT_PICTURE_HEIGHT = 1080

        /**
         * The third element repeats the width, so the default is (1920, 1080, 1920); bitmapLimit
         * also defaults to that width, as 1920f.
         */
        val DEFAULT_PREVIEW_SIZE =
            Triple(DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT, DEFAULT_PREVIEW_WIDTH)
        val DEFAULT_PICTURE_SIZE =
            Triple(DEFAULT_PICTURE_WIDTH, DEFAULT_PICTURE_HEIGHT, DEFAULT_PICTURE_WIDTH)
    }

    enum class Mode {
        BACK,
        FRONT;

        // Camera id of this facing as reported by the camera holder
        fun id(): Int = when (this) {
            // CameraHolder.instance() is asked again on each call, so the id comes from the holder
            // at call time.
            BACK -> CameraHolder.instance().backCameraId
            FRONT -> CameraHolder.instance().frontCameraId
        }
    }

    enum class Flash {
        AUTO,
        ON,
        OFF,
        TORCH;

        // Front cameras have no flash, so they always get "off"
        fun parametersString(isFrontCamera: Boolean) = if (isFrontCamera || this == OFF) {
            "off"
        } else {
            // For example, TORCH gives "torch" on a back camera but "off" on a front one.
            when (this) {
                ON -> "on"
                AUTO -> "auto"
                TORCH -> "torch"
                else -> "off"
            }
        }
    }
}
