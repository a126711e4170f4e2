package cat.face.mediastore

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore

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
            val projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                MediaStore.Images.Media.DATE_TAKEN + " DESC"
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0))
                    albums.getOrPut(cursor.getString(1) ?: "") { ArrayList() }.add(MediaStoreEntry(uri))
                }
            }
            return albums.map { MediaStoreAlbum(it.key, it.value) }
        }
    }
}
