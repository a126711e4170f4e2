/*
 * A headless, retained fragment that runs Facebook login for a host activity and hands the outcome
 * to a caller-supplied FBLoginCallback. createFrom finds or attaches the one instance by tag.
 * onCreate registers an SDK callback tied to a fresh CallbackManager. login stores the caller's
 * callback and starts the permission request, and onActivityResult feeds the returned result into
 * the CallbackManager, which dispatches it to that registered callback. Cancel and error both log
 * the SDK session out.
 */
package cat.face.android.fblogin

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.os.Bundle

import cat.face.android.R
import cat.face.android.util.Toasts

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

class FBLoginManager : Fragment() {

    private var loginCallback: FBLoginCallback? = null
    private var callbackManager: CallbackManager? = null

    init {
        // Keeps this instance across configuration changes, so the stored callback and
        // CallbackManager survive while the login screen is in front.
        retainInstance = true
    }

    fun login(loginCallback: FBLoginCallback) {
        this.loginCallback = loginCallback
        // Passing the fragment makes the SDK start its login activity from it, so the result
        // returns to this fragment's onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(this, listOf("email", "public_profile", "user_friends"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        callbackManager = CallbackManager.Factory.create()

        val callback = object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                loginCallback?.onResult(loginResult)
            }

            override fun onCancel() {
                loginCallback?.onCancel()
                // Clears any partial SDK session, so the next login starts fresh.
                LoginManager.getInstance().logOut()
            }

            override fun onError(exception: FacebookException) {
                loginCallback?.onError(exception)
                LoginManager.getInstance().logOut()
                Toasts.show(R.string.fb_login_error)
            }
        }

        LoginManager.getInstance().registerCallback(callbackManager, callback)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Without this forwarding the registered FacebookCallback never fires.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    companion object {

        fun logOut() {
            LoginManager.getInstance().logOut()
        }

        /**
         * Returns null for a null activity; otherwise it reuses the fragment tagged
         * "FBLoginManager", so repeated calls share one instance.
         */
        fun createFrom(activity: Activity?): FBLoginManager? {
            if (activity == null) {
                return null
            }
            val fragmentManager = activity.fragmentManager
            var manager = fragmentManager.findFragmentByTag("FBLoginManager") as FBLoginManager?
            if (manager == null) {
                manager = FBLoginManager()
                fragmentManager.beginTransaction().add(manager, "FBLoginManager")
                        .commitAllowingStateLoss()
                // Runs the add right away, so the fragment is attached by the time it is returned.
                fragmentManager.executePendingTransactions()
            }

            return manager
        }
    }
}
