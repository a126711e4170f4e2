package cat.face.camera

/**
 * Receives the rotation, in degrees, that the camera session applies to the pictures it takes.
 */
interface CameraOrientationListener {
    fun setOrientation(orientation: Int)
}
