package cat.face.android.push

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.support.v4.app.NotificationCompat
import cat.face.android.FaceCatApp
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FCPushServiceTest {

    private val service = Robolectric.buildService(FCPushService::class.java).create().get()
    private val notifications = shadowOf(FaceCatApp.instance().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    private fun messagePush(chatId: Long, vararg extra: Pair<String, String>) = RemoteMessage(Bundle().apply {
        putString("type", "message")
        putString("sender", "Ann")
        putString("title", "Cats nearby")
        putString("text", "Hi there")
        putString("body", """{"chat_id":$chatId,"message":{"msg_id":1,"text":"Hi there","timestamp":100}}""")
        extra.forEach { putString(it.first, it.second) }
    })

    @Test
    fun messagePushShowsSenderAndTextExceptForTheOpenChatOrWhenTurnedOff() {
        service.onMessageReceived(messagePush(7))
        val shown = notifications.allNotifications.single()
        val message = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shown)!!.messages.single()
        assertEquals(listOf("Ann", "Hi there"), listOf(message.sender, message.text))
        assertEquals("pushes", shown.channelId)

        service.onMessageReceived(messagePush(8, "no_sound" to "true"))
        assertEquals("pushes_silent", notifications.getNotification("chat", 8).channelId)

        FaceCatApp.instance().setOpenedChatId(9)
        service.onMessageReceived(messagePush(9))
        FaceCatApp.instance().setOpenedChatId(null)
        PushSettings.newMessages = false
        service.onMessageReceived(messagePush(10))
        assertEquals(2, notifications.allNotifications.size)
    }
}
