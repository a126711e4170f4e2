package cat.face.mediastore

import android.net.Uri

/**
 * One image of the device's media store.
 */
data class MediaStoreEntry(val uri: Uri)
