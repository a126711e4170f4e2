package cat.face.android.util

import cat.face.android.FaceCatApp
import cat.face.android.messenger.model.ImUser

/**
 * The signed-in user as the messenger shows it, kept per account token; storing puts the
 * session's current user in the messenger's user cache too.
 */
object UserCache {
    private val users = HashMap<String, ImUser>()

    fun clear() = users.clear()

    fun store(token: String) {
        FaceCatApp.instance().session().currentUser()?.let { users[token] = ImUser.fromApiUser(it) }
    }
}
