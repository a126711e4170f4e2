package cat.face.android.model

/** avatar is the sticker layers string that User.layers returns. */
data class UserInput(val name: String, val avatar: String, val bio: String? = null)
