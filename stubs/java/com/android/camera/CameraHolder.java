// Stand-in for the camera app's CameraHolder (outside code, not served): the process-wide owner of
// the one open android.hardware.Camera. keep() makes the next release() wait a few seconds, so
// that reopening the same camera soon after takes the still open one.
package com.android.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class CameraHolder {
    private static final long KEEP_TIMEOUT = 3000;
    private static CameraHolder instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable releaseRunnable = this::releaseCamera;
    private CameraManager.CameraProxy proxy;
    private long keepBeforeTime;

    public static synchronized CameraHolder instance() {
        if (instance == null) {
            instance = new CameraHolder();
        }
        return instance;
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public int getBackCameraId() {
        return firstCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public int getFrontCameraId() {
        return firstCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    // -1 when no camera faces that way
    private static int firstCameraFacing(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    public synchronized CameraManager.CameraProxy open(int cameraId) throws CameraHardwareException {
        handler.removeCallbacks(releaseRunnable);
        if (proxy != null && proxy.getCameraId() != cameraId) {
            releaseCamera();
        }
        // A camera already held is handed back as it is here, whereas the camera app's
        // CameraHolder reconnects it, restores its saved parameters and throws
        // CameraHardwareException if reconnecting fails.
        if (proxy == null) {
            try {
                proxy = new CameraManager.CameraProxy(Camera.open(cameraId), cameraId);
            } catch (RuntimeException e) {
                throw new CameraHardwareException(e);
            }
        }
        keepBeforeTime = 0;
        return proxy;
    }

    public synchronized void keep() {
        keepBeforeTime = SystemClock.uptimeMillis() + KEEP_TIMEOUT;
    }

    /**
     * This release() leaves the preview running, unlike the camera app's, which stops the preview
     * before releasing.
     */
    public synchronized void release() {
        long now = SystemClock.uptimeMillis();
        if (now < keepBeforeTime) {
            handler.postDelayed(releaseRunnable, keepBeforeTime - now);
        } else {
            releaseCamera();
        }
    }

    private synchronized void releaseCamera() {
        if (proxy != null) {
            proxy.getCamera().release();
            proxy = null;
        }
    }
}
