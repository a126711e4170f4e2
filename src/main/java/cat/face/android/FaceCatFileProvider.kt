/*
 * Converts a Uri to a filesystem path when it can. File-scheme Uris return their path unchanged.
 * Uris whose host equals the provider authority get the "/external_storage" prefix swapped for the
 * external storage directory. Anything else, or any exception, gives null.
 */
package cat.face.android

import android.content.ContentResolver
import android.net.Uri
import android.os.Environment
import android.support.v4.content.FileProvider

class FaceCatFileProvider : FileProvider() {

    companion object {
        fun tryToGetRealPathFromUri(uri: Uri): String? {
            try {
                if (ContentResolver.SCHEME_FILE == uri.scheme) {
                    return uri.path
                }

                if (FaceCatApp.instance().getString(R.string.facecat_file_provider_authority) == uri.host) {
                    // For example, "/external_storage/Download/a.jpg" becomes the external storage
                    // directory followed by "/Download/a.jpg".
                    if (uri.path!!.startsWith("/external_storage")) {
                        return Environment.getExternalStorageDirectory().absolutePath +
                                uri.path!!.substring("/external_storage".length)
                    }
                }
            } catch (e: Exception) {
            }

            return null
        }
    }
}
