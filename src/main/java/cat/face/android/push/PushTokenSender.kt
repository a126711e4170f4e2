package cat.face.android.push

import cat.face.android.FaceCatApp
import cat.face.android.api.UserApi

/**
 * Registers the push token with the server for the signed-in user. Without a session nothing is
 * sent; a failed request is dropped.
 */
object PushTokenSender {

    fun send(token: String) {
        val api = FaceCatApp.instance().api()
        if (!api.hasAccessToken()) return
        api.request { UserApi().setPushToken(token) }.subscribe({}, {})
    }
}
