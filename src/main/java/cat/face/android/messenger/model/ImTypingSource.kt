package cat.face.android.messenger.model

/** Who is typing in a chat: a user, or a chat's cat (isCat; then id is the cat's). */
data class ImTypingSource(val id: Long, val name: String, val isCat: Boolean)
