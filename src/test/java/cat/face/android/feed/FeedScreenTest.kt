package cat.face.android.feed

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import cat.face.android.FaceCatApp
import cat.face.android.R
import cat.face.android.activity.MainActivity
import cat.face.android.api.AuthApi
import cat.face.android.api.ChatApi
import cat.face.android.messages.MessagesScreen
import cat.face.android.model.UserInput
import cat.face.android.newchat.NewChatScreen
import cat.face.android.util.Contacts
import cat.face.android.view.BigChatView
import cat.face.core.util.FastClickChecker
import cat.face.loader.recycler.RecyclerLoaderView
import cat.face.server.StandInServer
import io.swagger.client.infrastructure.Misc
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** From the signed-in app's start: the feed's button opens the new-chat screen, whose chat lands on top of the feed and opens. */
@RunWith(RobolectricTestRunner::class)
class FeedScreenTest {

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

    private fun idle() {
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
    }

    private fun click(view: View) {
        // The click debounce is one for the process, and a test's clicks come faster than a hand's
        FastClickChecker::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(FastClickChecker.getInstance(), 0L)
        view.performClick()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) idle()
    }

    private fun <T : View> find(view: View, type: Class<T>): List<T> = when {
        type.isInstance(view) -> listOf(type.cast(view))
        view is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it), type) }
        else -> emptyList()
    }

    @Test
    fun newChatFromTheButtonGoesOnTopOfTheFeedAndOpens() {
        val auth = AuthApi().signUp(UserInput("Tom", "face-1"))
        app.authManager().signIn(auth, Contacts.LoginType.ANON)
        app.api().setAccessToken(auth.token)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val decor = activity.window.decorView
        val feed = find(decor, FeedScreen::class.java).single()
        val cards = { find(feed, BigChatView::class.java).mapNotNull { it.chat?.title } }
        // With no chats yet the feed holds only its banner rows
        val rows = { feed.findViewById<RecyclerLoaderView>(R.id.paged_view).recyclerView.adapter?.itemCount ?: 0 }
        waitFor { rows() > 0 }
        assertEquals(emptyList<String>(), cards())

        click(feed.findViewById<View>(R.id.fab))
        idle()
        val newChat = find(decor, NewChatScreen::class.java).single()
        click(newChat.findViewById<View>(R.id.tv_create))
        idle()
        assertEquals(0, ChatApi().getChats("", 10).items.size)

        newChat.findViewById<EditText>(R.id.et_input).setText("Who is here?")
        click(newChat.findViewById<View>(R.id.tv_create))
        waitFor { find(decor, NewChatScreen::class.java).isEmpty() && cards().isNotEmpty() }
        assertEquals(listOf("Who is here?"), cards())
        assertEquals("Who is here?", ChatApi().getChats("", 10).items.first().text)

        click(find(feed, BigChatView::class.java).first { it.chat?.title == "Who is here?" })
        idle()
        val opened = find(decor, MessagesScreen::class.java).single()
        assertTrue(opened.args.getBoolean("from_feed"))
    }
}
