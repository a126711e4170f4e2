package cat.face.android.messages

import android.view.View
import android.widget.EditText
import cat.face.android.R
import cat.face.android.StandInServerRule
import cat.face.android.activity.MainActivity
import cat.face.android.chats.ChatView
import cat.face.android.click
import cat.face.android.api.AuthApi
import cat.face.android.api.ChatApi
import cat.face.android.api.MessageListApi
import cat.face.android.findAll
import cat.face.android.idle
import cat.face.android.main.MainView
import cat.face.android.messenger.model.ImChat
import cat.face.android.model.ChatInput
import cat.face.android.model.UserInput
import cat.face.android.signIn
import cat.face.android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The chat screen opened from the signed-in app's main view sends what is typed, and nothing when empty; an owned cat chat sends as the cat or the person. */
@RunWith(RobolectricTestRunner::class)
class MessagesScreenTest {

    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun typedTextIsSentAndEmptyTextIsNot() {
        signIn(AuthApi().signUp(UserInput("Tom", "face-1")))
        val chat = ChatApi().createChat(ChatInput("Cats only"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        activity.window.decorView.findAll(MainView::class.java).first()
            .startScreen(MessagesScreen::class.java, MessagesScreen.createArgs(ImChat.fromChat(chat)))
        idle()
        val screen = activity.window.decorView.findAll(MessagesScreen::class.java).first()
        val send = screen.findViewById<View>(R.id.iv_send)

        send.performClick()
        screen.findViewById<EditText>(R.id.et_message).setText("Hello")
        idle()
        assertEquals(View.VISIBLE, send.visibility)
        send.performClick()
        val texts = { MessageListApi().messageList(chat.chat_id, false, "", 20, false, 0).items.map { it.text } }
        waitFor { "Hello" in texts() }
        assertEquals(listOf("Hello"), texts().filter { it != "Cats only" })
    }

    @Test
    fun ownedCatChatOpensFromTheChatsPageAndSendsAsTheCatOrThePerson() {
        signIn(AuthApi().signUp(UserInput("Tom", "face-1")))
        val chat = ChatApi().createChat(ChatInput("Meow", cat = 1))
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        idle()
        click(decor.findAll(MainView::class.java).single().findViewById(R.id.main_tab_chats))
        waitFor { decor.findAll(ChatView::class.java).any { it.chat != null } }
        click(decor.findAll(ChatView::class.java).first { it.chat != null })
        idle()
        val screen = decor.findAll(MessagesScreen::class.java).single()
        val input = screen.findViewById<EditText>(R.id.et_message)
        val sent = { text: String -> MessageListApi().messageList(chat.chat_id, false, "", 20, false, 0).items.firstOrNull { it.text == text } }

        input.setText("Purr")
        click(screen.findViewById(R.id.iv_send))
        waitFor { sent("Purr") != null }
        assertEquals("Barsik", sent("Purr")?.cat?.name)
        // Switched to the person, the stickers come back
        click(screen.findViewById(R.id.fl_message_author))
        idle()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.iv_stickers_toggle).visibility)
        input.setText("Hi")
        click(screen.findViewById(R.id.iv_send))
        waitFor { sent("Hi") != null }
        assertEquals(listOf("Tom", null), sent("Hi")?.let { listOf(it.user?.name, it.cat) })
    }
}
