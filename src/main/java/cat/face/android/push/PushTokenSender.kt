package cat.face.android.push

import cat.face.android.FaceCatApp
import cat.face.android.api.UserApi
import io.reactivex.schedulers.Schedulers

/**
 * Keeps the push token and registers it with the server for the signed-in user. Without a session
 * it is only kept, and [sendKept] sends it once the account signs in; a failed request is dropped.
 */
object PushTokenSender {
    private const val KEY_TOKEN = "push_token"

    fun send(token: String) {
        FaceCatApp.instance().prefs().edit().putString(KEY_TOKEN, token).apply()
        val api = FaceCatApp.instance().api()
        if (!api.hasAccessToken()) return
        api.request { UserApi().setPushToken(token) }.subscribeOn(Schedulers.io()).subscribe({}, {})
    }

    fun sendKept() {
        FaceCatApp.instance().prefs().getString(KEY_TOKEN)?.let { send(it) }
    }
}
