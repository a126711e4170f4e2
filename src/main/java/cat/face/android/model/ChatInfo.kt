/*
 * A chat's member page, member count, and membership and mute flags.
 */
package cat.face.android.model

data class ChatInfo(val users: UserList, val user_count: Long, val is_member: Boolean, val is_muted: Boolean)
