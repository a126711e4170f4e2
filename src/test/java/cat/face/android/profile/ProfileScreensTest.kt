package cat.face.android.profile

import android.support.v7.app.AlertDialog
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.TextView
import cat.face.android.FaceCatApp
import cat.face.android.R
import cat.face.android.StandInServerRule
import cat.face.android.actionconfirm.ConfirmActionScreen
import cat.face.android.activity.MainActivity
import cat.face.android.api.AuthApi
import cat.face.android.api.ChatApi
import cat.face.android.api.UserApi
import cat.face.android.chatinfo.ChatInfoScreen
import cat.face.android.chats.ChatView
import cat.face.android.click
import cat.face.android.editprofile.ProfileEditScreen
import cat.face.android.findAll
import cat.face.android.idle
import cat.face.android.main.MainView
import cat.face.android.main.MyProfileScreen
import cat.face.android.messenger.model.ImChat
import cat.face.android.model.ChatInput
import cat.face.android.model.UserInput
import cat.face.android.push.PushSettings
import cat.face.android.settings.SettingsScreen
import cat.face.android.signIn
import cat.face.android.userinfo.UserInfoScreen
import cat.face.android.userlist.UserListScreen
import cat.face.android.view.BigChatView
import cat.face.android.waitFor
import cat.face.ui.FaceCatInputView
import cat.face.ui.FaceCatToolbar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Chat info, member list, user info, my profile, profile edit and settings, reached as the user does from the main view. */
@RunWith(RobolectricTestRunner::class)
class ProfileScreensTest {

    @get:Rule
    val standIn = StandInServerRule()
    private val app get() = FaceCatApp.instance()
    /**
     * The running activity, which stays null until start is first called, so decor and
     * onBackPressed may only be used after start.
     */
    private var started: ActivityController<MainActivity>? = null
    private val decor get() = started!!.get().window.decorView

    @After
    fun tearDown() {
        // Walks the activity down through pause, stop and destroy so that the next test begins
        // without a live activity; this is skipped when start never ran.
        started?.pause()?.stop()?.destroy()
    }

    /** Starts the app, after closing any earlier start of it. */
    private fun start(tab: Int) {
        // Restarting is how the tests switch to another user or check that state survives, and the
        // old activity is taken down first so decor never sees two windows.
        started?.pause()?.stop()?.destroy()
        // setup runs create, start and resume and makes the activity visible, so the main view
        // exists when it returns.
        started = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        // Exactly one MainView is expected; the tab is found by its id inside it, and the looper
        // is idled after the click so the tab's page is built.
        click(decor.findAll(MainView::class.java).single().findViewById<View>(tab))
        idle()
    }

    /**
     * Takes the last match of findAll, which these tests treat as the screen of that type opened
     * most recently, for example user info opened over the member list.
     */
    private fun <T : View> top(type: Class<T>): T = decor.findAll(type).last()

    /** The ids of the chats that the shown rows of this type hold. */
    private fun <T : View> listed(type: Class<T>, chat: (T) -> ImChat?): List<Long> = decor.findAll(type).filter { it.isShown }.mapNotNull { chat(it)?.id }

    private fun openChatInfo(): ChatInfoScreen {
        // Chat rows can exist before their data does, so the wait is for a row bound to a chat,
        // and the first such row is long-pressed to open its chat info.
        waitFor { decor.findAll(ChatView::class.java).any { it.chat != null } }
        decor.findAll(ChatView::class.java).first { it.chat != null }.performLongClick()
        idle()
        // The mute button turning enabled is used as the sign that the chat's info has loaded, so
        // callers may click its buttons at once.
        return top(ChatInfoScreen::class.java).also { screen -> waitFor { screen.findViewById<View>(R.id.btn_mute).isEnabled } }
    }

    @Test
    fun memberMutesBansAndLeavesAndOwnerDeletesAfterConfirming() {
        // Ann's token is set on the shared API client only so she can create the chat, and then
        // Bob signs in and joins it, so the first half of the test runs as a member who is not the
        // owner.
        val owner = AuthApi().signUp(UserInput("Ann", "a"))
        app.api().setAccessToken(owner.token)
        val chatId = ChatApi().createChat(ChatInput("Cats only")).chat_id
        signIn(AuthApi().signUp(UserInput("Bob", "b")))
        ChatApi().joinChat(chatId)
        start(R.id.main_tab_chats)

        var info = openChatInfo()
        // A member sees no delete button, and the owner's half below checks the report button the
        // same way.
        assertEquals(View.GONE, info.findViewById<View>(R.id.btn_delete).visibility)
        click(info.findViewById<View>(R.id.btn_mute))
        // Muting is checked on the server's copy of the chat info, not on screen.
        waitFor { ChatApi().getChatInfo(chatId, "", 1).is_muted }
        assertTrue(ChatApi().getChatInfo(chatId, "", 1).is_muted)

        click(info.findViewById<View>(R.id.fl_members))
        idle()
        val members = top(UserListScreen::class.java)
        waitFor { members.findAll(TextView::class.java).any { it.text == "Ann" } }
        // The click goes to the parent of Ann's name label, the row view, which opens her user
        // info.
        click(members.findAll(TextView::class.java).first { it.text == "Ann" }.parent as View)
        idle()
        // Bob bans Ann, the chat's owner, and the result is read back from the server's record of
        // her user.
        top(UserInfoScreen::class.java).let { waitFor { it.findViewById<View>(R.id.btn_ban).isEnabled }; click(it.findViewById<View>(R.id.btn_ban)) }
        waitFor { UserApi().getUser(owner.user.user_id).is_banned == true }
        assertEquals(true, UserApi().getUser(owner.user.user_id).is_banned)
        // The back key closes user info, the toolbar's arrow the member list
        started!!.get().onBackPressed()
        idle()
        assertTrue(decor.findAll(UserInfoScreen::class.java).isEmpty())
        // The arrow is taken to be the first shown view inside the toolbar that has a click
        // listener.
        click(members.findViewById<FaceCatToolbar>(R.id.toolbar).findAll(View::class.java).first { it.hasOnClickListeners() && it.isShown })
        idle()
        assertTrue(decor.findAll(UserListScreen::class.java).isEmpty())

        // Chat info is still open at this point, and the chat is first seen in the feed's big rows
        // so that its absence from them below shows an actual removal.
        waitFor { chatId in listed(BigChatView::class.java) { it.chat } }
        assertTrue(chatId in listed(BigChatView::class.java) { it.chat })
        // Leaving closes chat info and drops Bob's membership on the server.
        click(info.findViewById<View>(R.id.btn_leave))
        waitFor { decor.findAll(ChatInfoScreen::class.java).isEmpty() }
        assertFalse(ChatApi().getChatInfo(chatId, "", 1).is_member)
        // Gone from the chats page and the feed; the snackbar's undo brings it back to the chats page
        waitFor { chatId !in listed(ChatView::class.java) { it.chat } }
        // The chats page and the feed are read together, so a single failure shows which of them
        // still holds the chat.
        assertEquals(listOf(false, false), listOf(chatId in listed(ChatView::class.java) { it.chat }, chatId in listed(BigChatView::class.java) { it.chat }))
        // The undo button is found by its text, so this step depends on the English label.
        click(decor.findAll(TextView::class.java).first { it.text.toString() == "Undo" })
        waitFor { chatId in listed(ChatView::class.java) { it.chat } }
        assertTrue(ChatApi().getChatInfo(chatId, "", 1).is_member)
        assertTrue(chatId in listed(ChatView::class.java) { it.chat })

        // signIn followed by a fresh start switches the app to the owner, whose chat info shows
        // delete but hides report.
        signIn(owner)
        start(R.id.main_tab_chats)
        info = openChatInfo()
        assertEquals(View.GONE, info.findViewById<View>(R.id.btn_report).visibility)
        click(info.findViewById<View>(R.id.btn_delete))
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // This was Ann's only chat, so deleting it must leave her server list empty and remove the
        // row from the chats page.
        waitFor { ChatApi().getChats("", 10).items.isEmpty() && chatId !in listed(ChatView::class.java) { it.chat } }
        assertEquals(0, ChatApi().getChats("", 10).items.size)
        assertFalse(chatId in listed(ChatView::class.java) { it.chat })
    }

    @Test
    fun profileEditSavesNameAndBioAndRefusesAnEmptyName() {
        // Ann signs up with a name, so the edit screen opens filled with it.
        signIn(AuthApi().signUp(UserInput("Ann", "layers-Ann")))
        start(R.id.main_tab_profile)
        val profile = top(MyProfileScreen::class.java)
        click(profile.findViewById<View>(R.id.fl_edit_info))
        idle()
        val screen = top(ProfileEditScreen::class.java)
        val name = screen.findViewById<FaceCatInputView>(R.id.iv_name)
        val bio = screen.findViewById<FaceCatInputView>(R.id.iv_bio)
        assertEquals("Ann", name.input)

        // An empty name must not be saved, and after the click the server still holds Ann.
        name.input = ""
        click(screen.findViewById<View>(R.id.btn_save_changes))
        idle()
        assertEquals("Ann", UserApi().currentUser().name)

        name.input = "Bob"
        bio.input = "Likes cats"
        click(screen.findViewById<View>(R.id.btn_save_changes))
        // A valid save closes the edit screen, which is what the wait looks for.
        waitFor { decor.findAll(ProfileEditScreen::class.java).isEmpty() }

        val user = UserApi().currentUser()
        assertEquals(listOf("Bob", "Likes cats"), listOf(user.name, user.bio))
        // The new name must reach both the server and the local session, and the bio must appear
        // on the profile screen that stayed open underneath.
        assertEquals("Bob", app.session().name)
        assertTrue(profile.findAll(TextView::class.java).any { it.text == "Likes cats" })
    }

    @Test
    fun logOutWaitsForTheConfirm() {
        signIn(AuthApi().signUp(UserInput("Ann", "a")))
        start(R.id.main_tab_profile)
        // Log out opens a confirm screen instead of signing out at once.
        click(top(MyProfileScreen::class.java).findViewById<View>(R.id.fl_log_out))
        idle()
        // Back dismisses that confirm, and afterwards the access token must still be set.
        started!!.get().onBackPressed()
        idle()
        assertTrue(decor.findAll(ConfirmActionScreen::class.java).isEmpty())
        assertTrue(app.api().hasAccessToken())

        click(top(MyProfileScreen::class.java).findViewById<View>(R.id.fl_log_out))
        idle()
        // Confirming clears both the session's token and the API client's token.
        click(top(ConfirmActionScreen::class.java).findViewById<View>(R.id.tv_confirm))
        idle()
        assertNull(app.session().token)
        assertFalse(app.api().hasAccessToken())
        // The app starts again from its launcher, which shows sign-up without a token
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingsTogglesSurviveARestart() {
        signIn(AuthApi().signUp(UserInput("Ann", "a")))
        // The order of these ids matches the lists asserted below: messages, chats, friends.
        val switches = listOf(R.id.switch_messages, R.id.switch_chats, R.id.switch_friends)
        try {
            start(R.id.main_tab_profile)
            click(top(MyProfileScreen::class.java).findViewById<View>(R.id.fl_settings))
            idle()
            val settings = top(SettingsScreen::class.java)
            // A new user starts with all three notification switches on.
            assertEquals(listOf(true, true, true), switches.map { settings.findViewById<SwitchCompat>(it).isChecked })
            // The click goes to the messages row, not to the switch, and the stored setting
            // changes at once without idling the looper.
            click(settings.findViewById<View>(R.id.fl_messages_not))
            assertFalse(PushSettings.newMessages)

            // A new activity rebuilds the settings screen from the stored values, so only the
            // messages switch reads off.
            start(R.id.main_tab_profile)
            click(top(MyProfileScreen::class.java).findViewById<View>(R.id.fl_settings))
            idle()
            val again = top(SettingsScreen::class.java)
            assertEquals(listOf(false, true, true), switches.map { again.findViewById<SwitchCompat>(it).isChecked })
        } finally {
            // PushSettings outlives the test's application; later tests expect the default
            PushSettings.newMessages = true
        }
    }
}
