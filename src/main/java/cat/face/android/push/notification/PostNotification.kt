package cat.face.android.push.notification

import android.content.Context
import android.net.Uri
import cat.face.android.push.PushSettings

/**
 * A new chat nearby; shows nothing when new chat pushes are off.
 */
class PostNotification(
        private val context: Context,
        private val noSound: Boolean,
        private val title: String,
        private val text: String,
        private val avatar: Uri?,
        private val chatId: Long
) {
    fun show() {
        if (PushSettings.newChats) ChatNotifications.show(context, noSound, title, text, avatar, chatId)
    }
}
