package cat.face.android.mapping

import cat.face.android.api.FaceCatApi
import cat.face.android.model.User
import cat.face.core.util.SharedPrefs
import io.swagger.client.infrastructure.Serializer

/**
 * The signed-in account: its token and user, read from and written to [prefs], so that the next
 * start is signed in. The name, avatar and bio setters change the stored user.
 */
class Session(private val prefs: SharedPrefs) {

    companion object {
        private const val KEY_TOKEN = "token"
        private const val KEY_USER = "user"
    }

    var token: String?
        get() = prefs.getString(KEY_TOKEN)
        set(value) = prefs.edit().putString(KEY_TOKEN, value).apply()

    var name: String?
        get() = currentUser()?.name
        set(value) = update { it.copy(name = value ?: it.name) }

    /** The sticker layers string of the user's avatar. */
    var avatar: String?
        get() = currentUser()?.layers
        set(value) = update { it.copy(layers = value ?: it.layers) }

    var bio: String?
        get() = currentUser()?.bio
        set(value) = update { it.copy(bio = value) }

    fun currentUser(): User? = prefs.getString(KEY_USER)?.let { FaceCatApi.parseJson(User::class.java, it) }

    fun currentUserId(): Long = currentUser()!!.user_id

    fun saveUser(user: User) {
        prefs.edit().putString(KEY_USER, Serializer.moshi.adapter(User::class.java).toJson(user)).apply()
    }

    private fun update(change: (User) -> User) {
        currentUser()?.let { saveUser(change(it)) }
    }
}
