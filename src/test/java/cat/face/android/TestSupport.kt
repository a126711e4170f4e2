package cat.face.android

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import cat.face.android.model.AuthToken
import cat.face.android.util.Contacts
import cat.face.core.util.FastClickChecker
import cat.face.server.StandInServer
import io.swagger.client.infrastructure.Misc
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** The server's stand-in for one test, with the app pointed at it; afterwards the messenger stops and the token goes. */
class StandInServerRule : ExternalResource() {
    lateinit var server: StandInServer

    override fun before() {
        server = StandInServer.start()
        System.setProperty(Misc.BASE_PATH_PROPERTY, server.url)
    }

    override fun after() {
        FaceCatApp.instance().messenger().stop()
        FaceCatApp.instance().api().clearAccessToken()
        System.clearProperty(Misc.BASE_PATH_PROPERTY)
        server.stop()
    }
}

/** Makes the account the app's own, as a sign-in does. */
fun signIn(auth: AuthToken, loginType: Contacts.LoginType = Contacts.LoginType.ANON): AuthToken {
    FaceCatApp.instance().authManager().signIn(auth, loginType)
    FaceCatApp.instance().api().setAccessToken(auth.token)
    return auth
}

private fun step() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    Thread.sleep(20)
}

/** Runs the main looper for a second of its clock, letting the background threads go on too. */
fun idle() = repeat(10) { step() }

/** Runs the main looper until the condition holds, for ten seconds at most. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) step()
}

fun click(view: View) {
    // The click debounce is one for the process, and a test's clicks come faster than a hand's
    FastClickChecker::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(FastClickChecker.getInstance(), 0L)
    view.performClick()
}

/** The views of the type in this tree, outer ones first. */
fun <T : View> View.findAll(type: Class<T>): List<T> =
    (if (type.isInstance(this)) listOf(type.cast(this)) else emptyList<T>()) +
        ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).findAll(type) } } ?: emptyList())
