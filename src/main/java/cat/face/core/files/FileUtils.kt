package cat.face.core.files

import java.io.File

object FileUtils {
    /**
     * Deletes the file; false when it stays.
     */
    fun deleteFile(file: File): Boolean = file.delete()
}
