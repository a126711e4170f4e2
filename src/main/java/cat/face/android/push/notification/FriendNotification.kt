package cat.face.android.push.notification

import android.content.Context
import android.net.Uri
import cat.face.android.push.PushSettings

/**
 * A push about a friend; shows nothing when friend pushes are off.
 */
class FriendNotification(
        private val context: Context,
        private val noSound: Boolean,
        private val title: String,
        private val text: String,
        private val avatar: Uri?,
        private val chatId: Long
) {
    fun show() {
        if (PushSettings.newFriends) ChatNotifications.show(context, noSound, title, text, avatar, chatId)
    }
}
