package cat.face.android.model

/** Reply to sign-up: the token goes out as X-Token on later requests. */
data class AuthToken(val token: String, val user: User)
