/*
 * Runs VK SDK login from a headless, retained fragment so the activity result comes back to it.
 * createFrom finds or adds the fragment under a fixed tag; login stores the callback and starts
 * the SDK flow; onActivityResult hands the token or error to that callback.
 */
package cat.face.android.vklogin

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import cat.face.android.R
import cat.face.android.util.Toasts
import com.vk.sdk.VKAccessToken
import com.vk.sdk.VKCallback
import com.vk.sdk.VKSdk
import com.vk.sdk.api.VKError

class VKLoginManager : Fragment() {

    init {
        // Keeps this instance, and so the stored callback, across activity recreation.
        retainInstance = true
    }

    private var loginCallback: VKLoginCallback? = null


    fun login(loginCallback: VKLoginCallback) {
        this.loginCallback = loginCallback
        VKSdk.login(this, "email", "offline", "friends")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // VKSdk.onActivityResult returns false for results it does not handle; only then does the
        // superclass get them.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, object : VKCallback<VKAccessToken> {
                    override fun onResult(res: VKAccessToken) {
                        loginCallback?.onResult(res)
                    }

                    override fun onError(error: VKError) {
                        loginCallback?.onError(error)
                        Toasts.show(R.string.vk_login_error)
                    }
                }))
            super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {

        fun logOut() {
            VKSdk.logout()
        }

        fun createFrom(activity: Activity?): VKLoginManager? {
            if (activity == null) return null
            var manager = activity.fragmentManager.findFragmentByTag("VKLoginManager") as VKLoginManager?
            if (manager == null) {
                manager = VKLoginManager()
                val fragmentManager = activity.fragmentManager
                fragmentManager.beginTransaction().add(manager, "VKLoginManager").commitAllowingStateLoss()
                // Runs the add at once, so the fragment is attached before login is called on it.
                fragmentManager.executePendingTransactions()
            }
            return manager
        }
    }
}
