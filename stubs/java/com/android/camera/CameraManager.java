// Stand-in for the camera app's CameraManager (outside code, not served): its CameraProxy passes
// each call straight to the open android.hardware.Camera.
package com.android.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;

public class CameraManager {

    /**
     * Each call here runs on the caller's thread, whereas the camera app's CameraProxy passes its
     * calls to a camera handler thread.
     */
    public static class CameraProxy {
        private final Camera camera;
        private final int cameraId;

        CameraProxy(Camera camera, int cameraId) {
            this.camera = camera;
            this.cameraId = cameraId;
        }

        public int getCameraId() {
            return cameraId;
        }

        Camera getCamera() {
            return camera;
        }

        public Camera.Parameters getParameters() {
            return camera.getParameters();
        }

        public void setParameters(Camera.Parameters parameters) {
            camera.setParameters(parameters);
        }

        public void setFaceDetectionListener(Camera.FaceDetectionListener listener) {
            camera.setFaceDetectionListener(listener);
        }

        public void startFaceDetection() {
            camera.startFaceDetection();
        }

        public void startPreview() {
            camera.startPreview();
        }

        public void stopPreview() {
            camera.stopPreview();
        }

        public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            // The three-argument form is the same call without a postview callback.
            if (postview == null) {
                camera.takePicture(shutter, raw, jpeg);
            } else {
                camera.takePicture(shutter, raw, postview, jpeg);
            }
        }

        public void autoFocus(Camera.AutoFocusCallback callback) {
            camera.autoFocus(callback);
        }

        public void setPreviewTexture(SurfaceTexture surfaceTexture) throws IOException {
            camera.setPreviewTexture(surfaceTexture);
        }

        public void setDisplayOrientation(int degrees) {
            camera.setDisplayOrientation(degrees);
        }
    }
}
