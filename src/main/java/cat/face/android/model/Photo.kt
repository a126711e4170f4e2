/*
 * A photo as the API gives it: url, width and height.
 */
package cat.face.android.model

data class Photo(val url: String, val width: Int, val height: Int)
