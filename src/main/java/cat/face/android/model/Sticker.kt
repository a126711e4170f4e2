/*
 * A sticker as the API gives it, identified by id alone.
 */
package cat.face.android.model

data class Sticker(val id: Int)
