/*
 * Carries a parsed APIError as an IOException whose message is its desc.
 */
package cat.face.android.api

import cat.face.android.model.APIError

import java.io.IOException

class FaceCatApiException(val error: APIError) : IOException(error.desc) {

    fun isAuthError(): Boolean {
        return error.code == "token"
    }

    fun isBannedError(): Boolean {
        return error.code == "banned"
    }

}
