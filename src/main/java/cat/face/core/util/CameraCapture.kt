package cat.face.core.util

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import java.io.File

/**
 * Remembers the file each camera capture request writes to, so its activity result can find it.
 */
object CameraCapture {
    private val files = HashMap<Int, File>()

    /**
     * A camera intent that writes its photo to uri, the shareable address of file.
     */
    fun intent(requestCode: Int, file: File, uri: Uri): Intent {
        files[requestCode] = file
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    }

    fun isCaptureRequest(requestCode: Int): Boolean = files.containsKey(requestCode)

    /**
     * The photo of a finished request, or null when the camera wrote nothing (e.g. cancelled).
     */
    fun capturedFile(requestCode: Int): File? = files.remove(requestCode)?.takeIf { it.length() > 0 }
}
