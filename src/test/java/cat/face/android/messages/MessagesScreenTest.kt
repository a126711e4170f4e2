package cat.face.android.messages

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import cat.face.android.FaceCatApp
import cat.face.android.R
import cat.face.android.activity.MainActivity
import cat.face.android.api.AuthApi
import cat.face.android.api.ChatApi
import cat.face.android.api.MessageListApi
import cat.face.android.main.MainView
import cat.face.android.messenger.model.ImChat
import cat.face.android.model.ChatInput
import cat.face.android.model.UserInput
import cat.face.android.util.Contacts
import cat.face.server.StandInServer
import io.swagger.client.infrastructure.Misc
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The chat screen opened from the signed-in app's main view sends what is typed, and nothing when empty. */
@RunWith(RobolectricTestRunner::class)
class MessagesScreenTest {

    private lateinit var server: StandInServer
    private val app get() = FaceCatApp.instance()

    @Before
    fun setUp() {
        server = StandInServer.start()
        System.setProperty(Misc.BASE_PATH_PROPERTY, server.url)
    }

    @After
    fun tearDown() {
        app.messenger().stop()
        app.api().clearAccessToken()
        System.clearProperty(Misc.BASE_PATH_PROPERTY)
        server.stop()
    }

    private fun idle() = repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }

    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), type) }.firstOrNull()
        else -> null
    }

    @Test
    fun typedTextIsSentAndEmptyTextIsNot() {
        val auth = AuthApi().signUp(UserInput("Tom", "face-1"))
        app.authManager().signIn(auth, Contacts.LoginType.ANON)
        app.api().setAccessToken(auth.token)
        val chat = ChatApi().createChat(ChatInput("Cats only"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        find(activity.window.decorView, MainView::class.java)!!
            .startScreen(MessagesScreen::class.java, MessagesScreen.createArgs(ImChat.fromChat(chat)))
        idle()
        val screen = find(activity.window.decorView, MessagesScreen::class.java)!!
        val send = screen.findViewById<View>(R.id.iv_send)

        send.performClick()
        screen.findViewById<EditText>(R.id.et_message).setText("Hello")
        idle()
        send.performClick()
        idle()

        val texts = MessageListApi().messageList(chat.chat_id, false, "", 20, false, 0).items.map { it.text }
        assertEquals(listOf("Hello"), texts.filter { it != "Cats only" })
    }
}
