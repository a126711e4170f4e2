/*
 * A reply carrying one ok flag, true unless given otherwise.
 */
package cat.face.android.model

data class Ok(val ok: Boolean = true)
