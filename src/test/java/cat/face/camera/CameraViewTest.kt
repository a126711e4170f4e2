/*
 * Runs CameraView on a Robolectric activity with one shadow camera, which faces back and is
 * mounted at 90 degrees. It checks that exactly one photo is taken from that camera and reported
 * through the photo callback as neither front-facing nor from the album.
 */
package cat.face.camera

import android.Manifest
import android.app.Activity
import android.graphics.SurfaceTexture
import android.hardware.Camera
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

@RunWith(RobolectricTestRunner::class)
class CameraViewTest {

    @Test
    fun takesPictureWithBackCamera() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply {
            facing = Camera.CameraInfo.CAMERA_FACING_BACK
            orientation = 90
        })
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // Collects the front and album flags of each photo, in the order the callback reports
        // them.
        val taken = mutableListOf<Pair<Boolean, Boolean>>()
        val cameraView = CameraView(activity, CameraParameters(photoCallback = { _, front, album ->
            taken.add(front to album)
        }))
        activity.setContentView(cameraView)

        // start comes first and the surface is handed over after it, the order a device would
        // give.
        cameraView.start()
        // Android hands the view its surface once the TextureView is drawn
        cameraView.onSurfaceTextureAvailable(SurfaceTexture(0), 480, 640)
        cameraView.takeJpegPhoto()

        // A portrait device with a sensor turned by 90 degrees gives a portrait picture
        assertEquals(listOf(false to false), taken)
        // Camera 0 is the only camera added, so it must be the one opened.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
    }
}
