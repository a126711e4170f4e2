/*
 * Three outcomes of a Facebook login: a result, a cancel, or an error.
 */
package cat.face.android.fblogin

import com.facebook.FacebookException
import com.facebook.login.LoginResult

/**
 * Outcome of FBLoginManager.login.
 */
interface FBLoginCallback {
    fun onResult(result: LoginResult)
    fun onCancel()
    fun onError(e: FacebookException)
}
