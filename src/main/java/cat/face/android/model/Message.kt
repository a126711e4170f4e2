/*
 * Holds one chat message with an optional author, cat, photo, sticker and nested reply.
 */
package cat.face.android.model

data class Message(
    val msg_id: Long,
    val text: String,
    val timestamp: Int,
    val user: User? = null,
    val cat: Cat? = null,
    val photo: Photo? = null,
    val sticker: Sticker? = null,
    val reply: Message? = null,
)
