package cat.face.android.vklogin

import com.vk.sdk.VKAccessToken
import com.vk.sdk.api.VKError

/**
 * Outcome of VKLoginManager.login; error may be null.
 */
interface VKLoginCallback {
    fun onVkResult(res: VKAccessToken)
    fun onVkError(error: VKError?)
}
