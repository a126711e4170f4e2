/*
 * Carries the photo string given for an uploaded photo.
 */
package cat.face.android.model

data class PhotoUploaded(val photo: String)
