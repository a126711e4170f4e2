package cat.face.android.model

/** A page of the current user's chats; unread counts their unread messages in all chats. */
data class ChatList(val items: Array<Chat>, val next_from: String? = null, val unread: Int = 0)
