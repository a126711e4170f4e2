/*
 * Writes one error line to logcat under the ImageLoader tag.
 */
package cat.face.imageloader

internal object Log {
    private const val TAG = "ImageLoader"

    fun error(source: Any) {
        android.util.Log.e(TAG, "Image load failed after all retries: $source")
    }
}
