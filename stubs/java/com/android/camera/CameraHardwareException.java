// Stand-in for the camera app's helper of this name (outside code, not served): thrown when the
// camera can't be opened.
package com.android.camera;

public class CameraHardwareException extends Exception {
    public CameraHardwareException(Throwable cause) {
        super(cause);
    }
}
