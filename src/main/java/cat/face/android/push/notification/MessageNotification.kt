package cat.face.android.push.notification

import android.content.Context
import android.support.v4.app.NotificationCompat
import cat.face.android.FaceCatApp
import cat.face.android.R
import cat.face.android.model.Message
import cat.face.android.push.MessagePushStorage
import cat.face.android.push.PushSettings

/**
 * A message in a chat, shown with the chat's recent pushed texts as one conversation. Nothing
 * shows while that chat is open or when message pushes are off.
 */
class MessageNotification(
        private val context: Context,
        private val noSound: Boolean,
        private val sender: String,
        private val title: String,
        private val text: String,
        private val message: Message,
        private val chatId: Long
) {
    fun show() {
        if (!PushSettings.newMessages || FaceCatApp.instance().openedChatId == chatId) return
        MessagePushStorage.addForChat(chatId, text, sender)
        val style = NotificationCompat.MessagingStyle(context.getString(R.string.push_me)).setConversationTitle(title)
        MessagePushStorage.getMessages(chatId).forEach { style.addMessage(it) }
        ChatNotifications.notify(context, chatId, ChatNotifications.builder(context, noSound)
                .setContentTitle(title).setContentText(text).setWhen(message.timestamp * 1000L)
                .setStyle(style).build())
    }
}
