package cat.face.android.model

/** Newest first; next_from pages to older messages, prev_from to newer ones. */
data class MessageList(val items: Array<Message>, val prev_from: String? = null, val next_from: String? = null)
