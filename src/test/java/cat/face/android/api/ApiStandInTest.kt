/*
 * Runs the API classes against a StandInServer started once for the whole class, with the
 * base-path property pointing every client at it. Each test uses one FaceCatApi whose callback
 * counts auth errors, and the token is cleared after each test so no test inherits another's
 * session. The tests cover sign-up through chat creation, photo upload and message paging, the
 * refused-token path, and a plain client error.
 */
package cat.face.android.api

import cat.face.android.model.ChatInput
import cat.face.android.model.MessageInput
import cat.face.android.model.UserInput
import cat.face.server.StandInServer
import io.swagger.client.infrastructure.Misc
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.BeforeClass
import org.junit.Test

class ApiStandInTest {

    companion object {
        private lateinit var server: StandInServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = StandInServer.start()
            System.setProperty(Misc.BASE_PATH_PROPERTY, server.url)
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            server.stop()
            System.clearProperty(Misc.BASE_PATH_PROPERTY)
        }
    }

    private var authErrors = 0
    /**
     * badTokenCallsOnAuthError expects this count to reach 1, while
     * clientErrorBecomesFaceCatApiException expects it to stay 0.
     */
    private val api = FaceCatApi { authErrors++ }

    @After
    fun clearToken() = api.clearAccessToken()

    @Test
    fun signUpCreateChatSendAndPageMessages() {
        api.setAccessToken(AuthApi().signUp(UserInput("Ann", "layers")).token)
        val chat = api.requestSync { ChatApi().createChat(ChatInput("Who is here?", cat = 2)) }
        for (i in 1..4) api.requestSync { ChatApi().sendMessage(chat.chat_id, MessageInput(i.toLong(), text = "m$i")) }
        val jpeg = File.createTempFile("photo", ".jpg").apply { deleteOnExit(); ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", this) }
        val photo = api.sendPhotoToChat(jpeg, chat.chat_id, 0, 2, 5).message
        assertEquals(listOf(2, 8, 6), listOf(photo.cat?.id, photo.photo?.width, photo.photo?.height))

        // The newest page of size 3 from an empty cursor holds the photo message, whose text is
        // "", then m4 and m3; there is nothing newer, so prev_from is null.
        val newest = api.requestSync { MessageListApi().messageList(chat.chat_id, false, "", 3, false, 0) }
        assertEquals(listOf("", "m4", "m3"), newest.items.map { it.text })
        assertNull(newest.prev_from)
        // The first page's next_from continues backwards to m2 and m1, which is the last page, so
        // its next_from is null.
        val older = api.requestSync { MessageListApi().messageList(chat.chat_id, false, newest.next_from!!, 3, false, 0) }
        assertEquals(listOf("m2", "m1"), older.items.map { it.text })
        assertNull(older.next_from)
        assertEquals(listOf(chat.chat_id), api.requestSync { ChatApi().getChats("", 10) }.items.map { it.chat_id })
    }

    @Test
    fun badTokenCallsOnAuthError() {
        api.setAccessToken("no-such-token")
        val error = assertThrows(FaceCatApiException::class.java) { api.requestSync { UserApi().currentUser() } }
        assertEquals("token", error.error.code)
        // A refused token both fails the call and fires the callback exactly once.
        assertEquals(1, authErrors)
    }

    @Test
    fun clientErrorBecomesFaceCatApiException() {
        api.setAccessToken(AuthApi().signUp(UserInput("Bob", "layers")).token)
        val error = assertThrows(FaceCatApiException::class.java) { api.requestSync { ChatApi().getChatById(-1) } }
        assertEquals("not_found", error.error.code)
        assertEquals(0, authErrors)
    }
}
