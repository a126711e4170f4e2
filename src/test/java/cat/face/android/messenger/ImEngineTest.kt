package cat.face.android.messenger

import android.os.Looper
import cat.face.android.StandInServerRule
import cat.face.android.api.AuthApi
import cat.face.android.api.ChatApi
import cat.face.android.api.FaceCatApi
import cat.face.android.api.FaceCatApiException
import cat.face.android.api.UserApi
import cat.face.android.messenger.event.EventConnectionStatusChange
import cat.face.android.messenger.event.EventMessageAdded
import cat.face.android.model.ChatInput
import cat.face.android.model.MessageInput
import cat.face.android.model.User
import cat.face.android.model.UserInput
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.schedulers.Schedulers
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImEngineTest {

    @get:Rule
    val standIn = StandInServerRule()
    private val api = FaceCatApi { }
    private val engine by lazy { ImEngine(RuntimeEnvironment.getApplication(), api) }

    @Before
    fun setUp() {
        // Results come on the thread that has them, so the test can wait for them
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun tearDown() {
        engine.stop()
        RxAndroidPlugins.reset()
    }

    private fun signUp(name: String): User = AuthApi().signUp(UserInput(name, "layers")).also { api.setAccessToken(it.token) }.user

    @Test
    fun sentTextComesBackWhenMessagesLoad() {
        val user = signUp("Ann")
        val chat = engine.createChat(ChatInput("Who is here?")).blockingFirst()

        val sent = engine.sendText(user, null, null, chat.id, "hello").blockingFirst()

        assertTrue(sent.isOk())
        assertEquals(listOf(sent.msgId), engine.loadInitial(chat.id, false).blockingFirst().messages.map { it.msgId })
        val fresh = ImEngine(RuntimeEnvironment.getApplication(), api).loadInitial(chat.id, false).blockingFirst()
        assertEquals(listOf("hello"), fresh.messages.map { it.text })
    }

    @Test
    fun refusedTextStaysFailedUntilResent() {
        signUp("Eve")
        val chatId = api.requestSync { ChatApi().createChat(ChatInput("Mine")) }.chat_id
        val ownerToken = api.getAccessToken()!!
        val user = signUp("Fay")
        val userToken = api.getAccessToken()!!
        api.requestSync { ChatApi().joinChat(chatId) }
        api.setAccessToken(ownerToken)
        api.requestSync { UserApi().banUser(user.user_id, true) }
        api.setAccessToken(userToken)

        val error = assertThrows(RuntimeException::class.java) { engine.sendText(user, null, null, chatId, "hi").blockingFirst() }
        assertTrue((error.cause as FaceCatApiException).isBannedError())
        val failed = engine.loadInitial(chatId, false).blockingFirst().messages.single()
        assertTrue(failed.isFailed())

        api.setAccessToken(ownerToken)
        api.requestSync { UserApi().banUser(user.user_id, false) }
        api.setAccessToken(userToken)
        val sent = engine.resend(chatId, failed).blockingFirst()
        assertEquals(listOf(sent), engine.loadInitial(chatId, false).blockingFirst().messages)
        assertTrue(sent.isOk())
    }

    @Test
    fun holesMergeWhenPagesMeet() {
        signUp("Bob")
        val chatId = api.requestSync { ChatApi().createChat(ChatInput("Count")) }.chat_id
        val ids = (1..60L).map { api.requestSync { ChatApi().sendMessage(chatId, MessageInput(it, "m$it")) }.message.msg_id }

        engine.loadInitial(chatId, false).blockingFirst()
        engine.loadAround(chatId, ids[9]).blockingFirst()
        val split = engine.loadInitial(chatId, false).blockingFirst()
        assertEquals(setOf(ids[24], ids[35]), split.holes.keys)

        val hole = split.holes.getValue(ids[35])
        engine.loadHole(chatId, hole, hole.direction).blockingFirst()

        val merged = engine.loadInitial(chatId, false).blockingFirst()
        assertEquals(ids, merged.messages.map { it.msgId })
        assertTrue(merged.holes.isEmpty())
    }

    @Test
    fun messageOnTheEventStreamReachesEventSource() {
        signUp("Cid")
        val chat = engine.createChat(ChatInput("Anyone?")).blockingFirst()
        val events = CopyOnWriteArrayList<Any>()
        engine.eventSource().subscribe { events += it }
        engine.start()
        val deadline = System.currentTimeMillis() + 10_000
        while (events.none { it is EventConnectionStatusChange && it.status == ImRealtime.Status.CONNECTED }) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        val added = engine.eventSource().ofType(EventMessageAdded::class.java).firstOrError().timeout(10, TimeUnit.SECONDS).toFuture()

        signUp("Dee")
        api.requestSync { ChatApi().joinChat(chat.id) }
        api.requestSync { ChatApi().sendMessage(chat.id, MessageInput(1, "hi Cid")) }

        val event = added.get()
        assertEquals(chat.id, event.chatId)
        assertEquals("hi Cid", event.message.text)
        assertEquals(ImUnreadAction.INCREMENT, event.unreadAction)
    }
}
