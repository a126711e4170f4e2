/*
 * A feed page: chats, next cursor, optional contact-import flags.
 */
package cat.face.android.model

data class FeedList(
    val items: Array<Chat>,
    val next_from: String? = null,
    val ask_facebook: Boolean? = null,
    val ask_vk: Boolean? = null,
)
