/*
 * Keeps sign-in state in the "auth" preferences file. The Session uses the same file for the token
 * and user. This class adds the login type, the contacts-import flag and the Facebook and VK
 * import state. signIn writes the token, user and type together. logOut clears the file, so the
 * session and every flag go at once.
 */
package cat.face.android.mapping

import android.content.Context
import cat.face.android.messenger.model.ImUser
import cat.face.android.model.AuthToken
import cat.face.android.model.User
import cat.face.android.util.Contacts
import cat.face.core.util.SharedPrefs

/**
 * Keeps the [Session] with how the account signed in and which contacts it imported; all of it
 * stays in preferences until [logOut].
 */
class AuthManager(context: Context) {

    companion object {
        private const val KEY_LOGIN_TYPE = "login_type"
        private const val KEY_CONTACTS_IMPORTED = "contacts_imported"
        private const val KEY_FB_SKIPPED = "facebook_import_skipped"
        private const val KEY_VK_SKIPPED = "vk_import_skipped"
        private const val KEY_FB_ID = "facebook_id"
        private const val KEY_FB_TOKEN = "facebook_token"
        private const val KEY_VK_ID = "vk_id"
        private const val KEY_VK_TOKEN = "vk_token"
    }

    private val prefs = SharedPrefs(context, "auth")
    /**
     * Shares prefs with this manager, which is why prefs.clear in logOut also signs the session
     * out.
     */
    private val session = Session(prefs)

    fun session(): Session = session

    fun signIn(auth: AuthToken, loginType: Contacts.LoginType) {
        session.token = auth.token
        session.saveUser(auth.user)
        // Stored by enum name and read back with valueOf, so renaming a LoginType constant makes
        // valueOf throw on stored values.
        prefs.edit().putString(KEY_LOGIN_TYPE, loginType.name).apply()
    }

    fun saveUser(user: User) = session.saveUser(user)

    /**
     * !! throws when no user is saved, that is, before signIn or after logOut.
     */
    fun messengerUser(): ImUser = ImUser.fromApiUser(session.currentUser()!!)

    fun loginType(): Contacts.LoginType =
        prefs.getString(KEY_LOGIN_TYPE)?.let { Contacts.LoginType.valueOf(it) } ?: Contacts.LoginType.ANON

    fun contactsImported(): Boolean = prefs.getBoolean(KEY_CONTACTS_IMPORTED)

    fun setContactsImported() = prefs.edit().putBoolean(KEY_CONTACTS_IMPORTED, true).apply()

    fun skipFacebookImport() = prefs.edit().putBoolean(KEY_FB_SKIPPED, true).apply()

    fun facebookImportSkipped(): Boolean = prefs.getBoolean(KEY_FB_SKIPPED)

    /**
     * Imported is judged only by the token key being present. The save writes the id and token in
     * one edit.
     */
    fun facebookImported(): Boolean = prefs.contains(KEY_FB_TOKEN)

    fun saveFacebookCredentials(id: String, token: String) =
        prefs.edit().putString(KEY_FB_ID, id).putString(KEY_FB_TOKEN, token).apply()

    fun skipVkImport() = prefs.edit().putBoolean(KEY_VK_SKIPPED, true).apply()

    fun vkImportSkipped(): Boolean = prefs.getBoolean(KEY_VK_SKIPPED)

    fun vkImported(): Boolean = prefs.contains(KEY_VK_TOKEN)

    fun saveVkCredentials(id: String, token: String) =
        prefs.edit().putString(KEY_VK_ID, id).putString(KEY_VK_TOKEN, token).apply()

    fun logOut() = prefs.clear()
}
