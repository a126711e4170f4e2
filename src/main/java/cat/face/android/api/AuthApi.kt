package cat.face.android.api

import cat.face.android.model.AuthToken
import cat.face.android.model.UserInput
import io.swagger.client.infrastructure.ApiClient

class AuthApi : ApiClient() {

    /** Creates an account; the token in the reply authorises later requests. */
    fun signUp(input: UserInput): AuthToken = request("POST", "/auth/signup", body = input)
}
