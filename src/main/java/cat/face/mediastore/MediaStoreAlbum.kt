package cat.face.mediastore

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.File

/**
 * A folder (bucket) of images in the device's media store, newest image first.
 */
data class MediaStoreAlbum(val name: String, val entries: List<MediaStoreEntry>) {

    companion object {
        /**
         * Reads the media store's images, grouped by folder; folders come in the order of their
         * newest image. Needs the storage read permission.
         */
        fun query(context: Context): List<MediaStoreAlbum> {
            val albums = LinkedHashMap<String, MutableList<MediaStoreEntry>>()
            val projection = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                MediaStore.Images.Media.DATE_TAKEN + " DESC"
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // A file uri: the picked image goes back to the caller as its file.
                    val uri = Uri.fromFile(File(cursor.getString(0)))
                    albums.getOrPut(cursor.getString(1) ?: "") { ArrayList() }.add(MediaStoreEntry(uri))
                }
            }
            return albums.map { MediaStoreAlbum(it.key, it.value) }
        }
    }
}
