package cat.face.android.signup

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import cat.face.android.FaceCatApp
import cat.face.android.R
import cat.face.android.StandInServerRule
import cat.face.android.activity.MainActivity
import cat.face.android.api.UserApi
import cat.face.android.findAll
import cat.face.android.idle
import cat.face.android.main.MainView
import cat.face.android.push.FCPushService
import cat.face.android.waitFor
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignUpTest {

    @get:Rule
    val standIn = StandInServerRule()

    /**
     * Kept so the full test can look for the main view in the same window once sign-up finishes.
     */
    private lateinit var activity: MainActivity

    private fun startSignUp(): SignUpScreen {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity.window.decorView.findAll(SignUpScreen::class.java).first()
    }

    /**
     * Finds the first page of that type, types the text into its input when text is given, and
     * then presses its action; a null text skips the typing, as on the avatar page.
     */
    private fun <T : SignUpPageView> SignUpScreen.enter(page: Class<T>, text: String?): T = findAll(page).first().also {
        text?.let { t -> it.findViewById<EditText>(R.id.et_input).setText(t) }
        it.findViewById<View>(R.id.signup_action).performClick()
    }

    @Test
    fun nameAvatarAndBioCreateTheAccountWithThePushTokenHandedBefore() {
        // Firebase hands the token on install, before the account exists
        Robolectric.buildService(FCPushService::class.java).create().get().onNewToken("push-1")
        // No session exists yet, so the activity opens on sign-up.
        val screen = startSignUp()
        screen.enter(SignUpNamePage::class.java, "Tom")
        // The camera hands back the avatar's layers
        screen.onActivityResult(32, Activity.RESULT_OK, Intent().putExtra("layers", "face-1"))
        // After the selfie the avatar has a height and lies over the placeholder, in one place
        idle()
        screen.findAll(SignUpAvatarPage::class.java).first().findViewById<ViewGroup>(R.id.signup_container).run {
            assertTrue(getChildAt(1).height > 0 && getChildAt(1).top < getChildAt(0).bottom)
        }
        screen.enter(SignUpAvatarPage::class.java, null)
        screen.enter(SignUpBioPage::class.java, "Likes cats")

        // The looper is advanced in 50 ms steps until the session holds a token, for at most ten
        // seconds of real time, because the account is created asynchronously.
        val end = System.currentTimeMillis() + 10_000
        while (FaceCatApp.instance().session().token == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        val user = UserApi().currentUser()
        assertEquals(listOf("Tom", "face-1", "Likes cats"), listOf(user.name, user.layers, user.bio))
        // The session's user id must match the account that the server reports.
        assertEquals(user.user_id, FaceCatApp.instance().session().currentUserId())
        val token = FaceCatApp.instance().session().token!!
        // The push token handed over before sign-up must reach the server, which stores it under
        // the new session token.
        waitFor { standIn.server.pushToken(token) != null }
        assertEquals("push-1", standIn.server.pushToken(token))
        // A further second of looper time lets the switch from sign-up to the main view run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNotNull(activity.window.decorView.findAll(MainView::class.java).firstOrNull())

        // A second start is signed in and opens the main view directly
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(second.window.decorView.findAll(MainView::class.java).firstOrNull())
        assertNull(second.window.decorView.findAll(SignUpScreen::class.java).firstOrNull())
    }

    @Test
    fun emptyNameIsRefused() {
        val screen = startSignUp()
        // Two spaces count as an empty name, so the name page stays shown and the presenter keeps
        // no name.
        val page = screen.enter(SignUpNamePage::class.java, "  ")
        assertTrue(page.isShown)
        assertNull(screen.presenter!!.name)
    }
}
