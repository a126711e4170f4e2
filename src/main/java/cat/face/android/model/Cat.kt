/*
 * A cat profile as the API gives it: id, name, picture url.
 */
package cat.face.android.model

data class Cat(val id: Int, val name: String, val url: String)
