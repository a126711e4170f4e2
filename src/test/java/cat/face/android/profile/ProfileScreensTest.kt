package cat.face.android.profile

import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SwitchCompat
import android.widget.FrameLayout
import cat.face.android.FaceCatApp
import cat.face.android.R
import cat.face.android.actionconfirm.ConfirmActionScreen
import cat.face.android.api.AuthApi
import cat.face.android.api.ChatApi
import cat.face.android.api.UserApi
import cat.face.android.chatinfo.ChatInfoContract
import cat.face.android.chatinfo.ChatInfoPresenter
import cat.face.android.editprofile.ProfileEditScreen
import cat.face.android.messenger.model.ImChat
import cat.face.android.messenger.model.ImUser
import cat.face.android.model.ChatInfo
import cat.face.android.model.ChatInput
import cat.face.android.model.User
import cat.face.android.model.UserInput
import cat.face.android.push.PushSettings
import cat.face.android.settings.SettingsScreen
import cat.face.android.userinfo.UserInfoContract
import cat.face.android.userinfo.UserInfoPresenter
import cat.face.android.util.Contacts
import cat.face.screen.BaseScreen
import cat.face.screen.ScreenRouter
import cat.face.core.util.FastClickChecker
import cat.face.server.StandInServer
import cat.face.ui.FaceCatInputView
import io.swagger.client.infrastructure.Misc
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

class HostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
    }
}

/** The screen the tested screens are started from; keeps the results they hand back. */
class HostScreen(context: Context, args: Bundle) : BaseScreen(context, args) {
    val results = ArrayList<Pair<Int, Any>>()
    override fun onResult(requestCode: Int, result: Any) {
        results += requestCode to result
    }
}

@RunWith(RobolectricTestRunner::class)
class ProfileScreensTest {

    private lateinit var server: StandInServer
    private val app get() = FaceCatApp.instance()

    @Before
    fun setUp() {
        // The click debounce is one for the process; each test's clock starts again
        FastClickChecker::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(FastClickChecker.getInstance(), 0L)
        server = StandInServer.start()
        System.setProperty(Misc.BASE_PATH_PROPERTY, server.url)
    }

    @After
    fun tearDown() {
        app.api().clearAccessToken()
        System.clearProperty(Misc.BASE_PATH_PROPERTY)
        server.stop()
    }

    /** Signs up on the server and makes the new account the app's own; gives its token. */
    private fun signIn(name: String): String {
        val auth = AuthApi().signUp(UserInput(name, "layers-$name"))
        app.authManager().signIn(auth, Contacts.LoginType.ANON)
        app.api().setAccessToken(auth.token)
        return auth.token
    }

    private fun idle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) idle(50)
    }

    private fun host(): Pair<ScreenRouter, FrameLayout> {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val container = FrameLayout(activity)
        activity.setContentView(container)
        val router = ScreenRouter.attachToActivity(activity, container, null)
        router.setRoot(false, HostScreen::class.java)
        idle()
        return router to container
    }

    private fun topScreen(container: FrameLayout): BaseScreen = generateSequence<android.view.View>(container.getChildAt(container.childCount - 1)) {
        (it as? BaseScreen)?.let { s -> if (s.childCount > 0 && s.getChildAt(s.childCount - 1) is BaseScreen) s.getChildAt(s.childCount - 1) else null }
    }.last() as BaseScreen

    @Test
    fun profileEditSavesNameAndBioAndRefusesAnEmptyName() {
        signIn("Ann")
        val (router, container) = host()
        val root = router.rootScreen() as HostScreen
        root.startScreenForResult(0, ProfileEditScreen::class.java, ProfileEditScreen.createArguments(app.session().currentUser()!!))
        idle(1000)
        val screen = topScreen(container) as ProfileEditScreen
        val name = screen.findViewById<FaceCatInputView>(R.id.iv_name)
        val bio = screen.findViewById<FaceCatInputView>(R.id.iv_bio)
        assertEquals("Ann", name.input)

        name.input = ""
        screen.findViewById<android.view.View>(R.id.btn_save_changes).performClick()
        idle(1000)
        assertEquals("Ann", UserApi().currentUser().name)

        name.input = "Bob"
        bio.input = "Likes cats"
        screen.findViewById<android.view.View>(R.id.btn_save_changes).performClick()
        waitFor { root.results.isNotEmpty() }

        val user = UserApi().currentUser()
        assertEquals(listOf("Bob", "Likes cats"), listOf(user.name, user.bio))
        assertEquals(0 to Triple("Bob", "layers-Ann", "Likes cats"), root.results.single())
        assertEquals("Bob", app.session().name)
    }

    @Test
    fun confirmSheetClosesOnBackWithoutResultAndReportsTheConfirm() {
        signIn("Ann")
        val (router, container) = host()
        val root = router.rootScreen() as HostScreen
        val args = ConfirmActionScreen.createArgs(R.drawable.ic_leave_72, "Log out?", null, "Log out")
        root.startOverlayScreenForResult(2, ConfirmActionScreen::class.java, args)
        idle(1000)
        assertTrue(topScreen(container) is ConfirmActionScreen)

        assertTrue(router.handleBack())
        idle(1000)
        assertTrue(topScreen(container) is HostScreen)
        assertTrue(root.results.isEmpty())

        root.startOverlayScreenForResult(2, ConfirmActionScreen::class.java, args)
        idle(1000)
        topScreen(container).findViewById<android.view.View>(R.id.tv_confirm).performClick()
        idle(1000)
        assertEquals(listOf(2 to 123), root.results)
    }

    @Test
    fun settingsTogglesSurviveARestart() {
        signIn("Ann")
        val (router, container) = host()
        (router.rootScreen() as HostScreen).startScreen(SettingsScreen::class.java)
        idle(1000)
        val settings = topScreen(container) as SettingsScreen
        assertTrue(settings.findViewById<SwitchCompat>(R.id.switch_messages).isChecked)
        settings.findViewById<android.view.View>(R.id.fl_messages_not).performClick()
        assertFalse(settings.findViewById<SwitchCompat>(R.id.switch_messages).isChecked)
        assertFalse(PushSettings.newMessages)

        try {
            // A new screen in a new activity reads the stored values
            val (router2, container2) = host()
            (router2.rootScreen() as HostScreen).startScreen(SettingsScreen::class.java)
            idle(1000)
            val again = topScreen(container2)
            assertEquals(listOf(false, true, true), listOf(R.id.switch_messages, R.id.switch_chats, R.id.switch_friends)
                .map { again.findViewById<SwitchCompat>(it).isChecked })
        } finally {
            // PushSettings outlives the test's application; later tests expect the default
            PushSettings.newMessages = true
        }
    }

    private class ChatInfoRecorder(private val context: Context) : ChatInfoContract.View {
        override val presenter: ChatInfoContract.Presenter? = null
        val events = ArrayList<Any>()
        override fun context() = context
        override fun bindChat(chat: ImChat, chatInfo: ChatInfo) { events += chatInfo }
        override fun onChatReportSuccess() { events += "reported" }
        override fun onChatReportError() { events += "report error" }
        override fun onChatLeaveError() { events += "leave error" }
        override fun onChatLeave() { events += "left" }
        override fun onChatDeleted() { events += "deleted" }
        override fun onChatJoinError() { events += "join error" }
        override fun onChatMutedChange(muted: Boolean) { events += "muted $muted" }
    }

    @Test
    fun memberMutesAndLeavesAndOwnerDeletes() {
        val owner = signIn("Ann")
        val chatId = ChatApi().createChat(ChatInput("Cats only")).chat_id
        signIn("Bob")
        ChatApi().joinChat(chatId)

        val member = ChatInfoRecorder(app)
        val presenter = ChatInfoPresenter(chatId, member)
        presenter.loadChat()
        waitFor { member.events.isNotEmpty() }
        assertEquals(2L, (member.events[0] as ChatInfo).user_count)
        presenter.toggleMute()
        waitFor { member.events.size > 1 }
        assertTrue(ChatApi().getChatInfo(chatId, "", 1).is_muted)
        presenter.leaveChat()
        waitFor { member.events.size > 2 }
        assertEquals(listOf("muted true", "left"), member.events.drop(1))
        assertFalse(ChatApi().getChatInfo(chatId, "", 1).is_member)

        app.api().setAccessToken(owner)
        val ownerView = ChatInfoRecorder(app)
        ChatInfoPresenter(chatId, ownerView).deleteChat()
        waitFor { ownerView.events.isNotEmpty() }
        assertEquals(listOf<Any>("deleted"), ownerView.events)
        assertTrue(ChatApi().getChats("", 10).items.none { it.chat_id == chatId })
    }

    @Test
    fun userInfoBansTheUser() {
        val bob: User = AuthApi().signUp(UserInput("Bob", "b")).user
        signIn("Ann")
        val events = ArrayList<Any>()
        val view = object : UserInfoContract.View {
            override val presenter: UserInfoContract.Presenter? = null
            override fun context(): Context = app
            override fun bindUser(user: ImUser) { events += user.name }
            override fun onUserLoadError() { events += "load error" }
            override fun onChatLoadError() { events += "chat error" }
            override fun onUserBanChange(banned: Boolean) { events += "banned $banned" }
            override fun onChatMutedChange(muted: Boolean) { events += "muted $muted" }
            override fun openChatScreen(chat: ImChat) { events += chat }
        }
        val presenter = UserInfoPresenter(bob.user_id, false, false, view)
        presenter.loadUserInfo()
        waitFor { events.size >= 2 }
        presenter.toggleUserBanned()
        waitFor { events.size >= 3 }

        assertEquals(listOf<Any>("Bob", "banned false", "banned true"), events)
        assertEquals(true, UserApi().getUser(bob.user_id).is_banned)
        assertNull(UserApi().currentUser().is_banned)
    }
}
