/*
 * Runs a test screen that hosts a CameraView in one container and shows captured photos as
 * full-size images in another. onCreate wires the capture, camera-switch and flash buttons to the
 * view and hands it a CameraParameters whose listeners relabel the buttons when the mode or flash
 * changes. Both photo callbacks end in showBitmap. onResume starts the camera, onPause stops it
 * before the superclass call, and Back clears shown results before it leaves the activity.
 */
package cat.face.camera

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import com.android.camera.CameraUtils

/**
 * Simple test activity to test CameraView independently.
 */
class CameraTestActivity : Activity() {
    private var cameraContainer: FrameLayout? = null
    private var resultContainer: FrameLayout? = null

    private var cameraView: CameraView? = null
    private var changeCameraButton: Button? = null
    private var flashButton: Button? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_test)

        resultContainer = findViewById(R.id.fl_result_container)
        cameraContainer = findViewById(R.id.fl_camera_container)

        findViewById<View>(R.id.btn_take_photo)?.setOnClickListener {
            cameraView?.takePhoto()
        }

        changeCameraButton = findViewById(R.id.btn_change_camera)
        flashButton = findViewById(R.id.btn_flash)

        // The switch button is hidden when CameraSession reports no frontal camera, so toggleMode
        // can only be reached when one exists.
        if (CameraSession.hasFrontalCamera()) {
            changeCameraButton?.setOnClickListener {
                cameraView?.toggleMode()
            }
        } else {
            changeCameraButton?.visibility = View.GONE
        }

        flashButton?.setOnClickListener { cameraView?.toggleFlashMode() }

        // Only OFF, ON and AUTO are offered here, yet flashModeListener still labels TORCH because
        // a when used as an expression over the enum must cover every value.
        val cameraParameters = CameraParameters(
            oneShotMode = true,
            flashModes = arrayOf(CameraParameters.Flash.OFF, CameraParameters.Flash.ON, CameraParameters.Flash.AUTO),
            cameraModeListener = { cameraMode: CameraParameters.Mode ->
                changeCameraButton?.text = when (cameraMode) {
                    CameraParameters.Mode.BACK -> "BACK"
                    CameraParameters.Mode.FRONT -> "FRONT"
                }
            },
            flashModeListener = { flashMode: CameraParameters.Flash ->
                flashButton?.text = when (flashMode) {
                    CameraParameters.Flash.OFF -> "OFF"
                    CameraParameters.Flash.ON -> "ON"
                    CameraParameters.Flash.AUTO -> "AUTO"
                    CameraParameters.Flash.TORCH -> "TORCH"
                }
            }, photoCallback = { bytes: ByteArray, isFrontCamera: Boolean, _: Boolean ->
                showBitmap(CameraUtils.decodeCameraBitmap(bytes,isFrontCamera))
            }, fastPhotoCallback = { bitmap: Bitmap ->
                showBitmap(bitmap)
            }
        )
        cameraView = CameraView(this, cameraParameters)
        cameraContainer?.addView(cameraView)
    }

    override fun onResume() {
        super.onResume()

        cameraView?.start()
    }

    override fun onPause() {
        cameraView?.stop()

        super.onPause()
    }

    /**
     * While any result image is shown, Back removes all of them instead of finishing, so a second
     * press takes the normal path.
     */
    override fun onBackPressed() {
        if(resultContainer?.childCount == 0) {
            super.onBackPressed()
        } else {
            resultContainer?.removeAllViews()
        }
    }

    /**
     * A null bitmap is dropped without notice. Each non-null one adds a new ImageView that fills
     * the container and stacks above earlier ones.
     */
    private fun showBitmap(bitmap: Bitmap?) {
        if(bitmap != null) {
            val bitmapView = ImageView(this)
            bitmapView.setImageBitmap(bitmap)
            val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            resultContainer?.addView(bitmapView, layoutParams)
        }
    }
}
