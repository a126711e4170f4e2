/*
 * Input for a chat: text is required; the other fields default to null.
 */
package cat.face.android.model

data class ChatInput(
    val text: String,
    val latitude: Float? = null,
    val longitude: Float? = null,
    val background: Int? = null,
    val photo: String? = null,
    val sticker: Int? = null,
    val cat: Int? = null,
)
