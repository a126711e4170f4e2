/*
 * A page of users, with an optional cursor for the next page.
 */
package cat.face.android.model

data class UserList(val items: Array<User>, val next_from: String? = null)
