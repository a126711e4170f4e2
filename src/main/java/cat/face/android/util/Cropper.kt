package cat.face.android.util

import android.app.Activity
import android.content.Intent
import io.reactivex.Observable
import java.io.File

/**
 * Turns the image picked by a gallery chooser into a file of the app's own.
 */
class Cropper private constructor() {

    companion object {
        private val INSTANCE = Cropper()

        fun instance() = INSTANCE
    }

    /**
     * Copies the picked image into the cache directory when subscribed; null when the result holds
     * no image.
     */
    fun fileFromResult(activity: Activity, result: Intent): Observable<File>? {
        val uri = result.data ?: return null
        val resolver = activity.contentResolver
        val cacheDir = activity.cacheDir
        return Observable.fromCallable {
            val file = File(cacheDir, "picked_${System.currentTimeMillis()}")
            resolver.openInputStream(uri)!!.use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            file
        }
    }
}
