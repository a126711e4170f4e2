package cat.face.android.model

/**
 * last_read_msg_id, unread_msg_id (the first unread message) and unread are the current user's; messages holds the last message.
 * user is the other member of a private chat.
 */
data class Chat(
    val chat_id: Long,
    val text: String,
    val ts: Long,
    val url: String,
    val owner_id: Long? = null,
    val author: User? = null,
    val cat: Cat? = null,
    val user: User? = null,
    val photo: String? = null,
    val background: Int? = null,
    val sticker: Int? = null,
    val is_private: Boolean = false,
    val message_count: Long = 0,
    val last_read_msg_id: Long? = null,
    val unread_msg_id: Long? = null,
    val unread: Int = 0,
    val messages: List<Message>? = null,
)
