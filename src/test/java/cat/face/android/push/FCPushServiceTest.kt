/*
 * Feeds FCPushService hand-built Firebase message pushes and reads back what it posts through
 * Robolectric's shadow of the notification manager. MessagePushStorage and PushSettings are
 * process-wide objects, so forget resets both after each test. Pushes for one chat merge into a
 * single notification, posted under tag chat with the chat id as its id. The open chat and the
 * new-messages setting each stop a notification from being posted, and FCPushService.onChatOpened
 * clears both the notification and the texts kept for it.
 */
package cat.face.android.push

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.support.v4.app.NotificationCompat
import cat.face.android.FaceCatApp
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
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

    // The stores are objects, alive from one test to the next as in one app process
    @After
    fun forget() {
        MessagePushStorage.clear()
        PushSettings.newMessages = true
    }

    /**
     * Builds the push data that the service reads, with the extra pairs put last so they can add
     * flags such as no_sound. The shown text comes from the text key, not from the body's JSON:
     * the second test passes a different text while the body still says Hi there.
     */
    private fun messagePush(chatId: Long, vararg extra: Pair<String, String>, text: String = "Hi there") = RemoteMessage(Bundle().apply {
        putString("type", "message")
        putString("sender", "Ann")
        putString("title", "Cats nearby")
        putString("text", text)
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

        // no_sound moves the notification to the silent channel, and the notification is looked up
        // by tag chat and the chat id.
        service.onMessageReceived(messagePush(8, "no_sound" to "true"))
        assertEquals("pushes_silent", notifications.getNotification("chat", 8).channelId)

        // Chat 9 is the open chat and new messages are turned off before chat 10's push, so
        // neither push adds a notification and the count stays at the two from chats 7 and 8.
        FaceCatApp.instance().setOpenedChatId(9)
        service.onMessageReceived(messagePush(9))
        FaceCatApp.instance().setOpenedChatId(null)
        PushSettings.newMessages = false
        service.onMessageReceived(messagePush(10))
        assertEquals(2, notifications.allNotifications.size)
    }

    @Test
    fun openingTheChatClearsItsNotificationAndKeptTexts() {
        service.onMessageReceived(messagePush(7))
        service.onMessageReceived(messagePush(7, text = "Still here?"))
        // single requires exactly one notification, so both texts must sit in that notification's
        // messaging style.
        fun texts() = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notifications.allNotifications.single())!!
            .messages.map { it.text }
        assertEquals(listOf("Hi there", "Still here?"), texts())

        // Once chat 7 is opened, its next push starts a fresh list that holds only Bye.
        FCPushService.onChatOpened(7)
        assertEquals(0, notifications.allNotifications.size)
        service.onMessageReceived(messagePush(7, text = "Bye"))
        assertEquals(listOf("Bye"), texts())
    }
}
