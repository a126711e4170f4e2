/*
 * Error body from the API: an optional code and description.
 */
package cat.face.android.model

data class APIError(val code: String? = null, val desc: String? = null)
