package cat.face.android.model

data class User(
    val user_id: Long,
    val name: String,
    val layers: String,
    val bio: String? = null,
    /** Whether the current user has banned this one; only in replies about another user. */
    val is_banned: Boolean? = null,
)
