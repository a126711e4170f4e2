package cat.face.android.model

/** A text or a sticker; cat is 0 when the user writes as themselves. */
data class MessageInput(
    val random_id: Long,
    val text: String? = null,
    val sticker: Int? = null,
    val cat: Int = 0,
    val reply_msg_id: Long = 0,
)
