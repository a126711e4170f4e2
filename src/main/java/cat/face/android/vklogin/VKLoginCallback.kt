/*
 * Carries the result of a VK login: an access token or an error.
 */
package cat.face.android.vklogin

import com.vk.sdk.VKAccessToken
import com.vk.sdk.api.VKError

/**
 * Outcome of VKLoginManager.login.
 */
interface VKLoginCallback {
    fun onResult(res: VKAccessToken)
    fun onError(error: VKError)
}
