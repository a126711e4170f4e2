/*
 * Uses a ScreenRouter attached to an activity's container to push two screens, then checks that
 * back() on the top one pops it and leaves the first as root. The main looper is advanced by two
 * seconds after each change so the work the router posts has run before the container is
 * inspected. The two empty subclasses exist only so that the stack holds two screens of different
 * types.
 */
package cat.face.screen

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class FirstScreen(context: Context, args: Bundle) : BaseScreen(context, args)

class SecondScreen(context: Context, args: Bundle) : BaseScreen(context, args)

@RunWith(RobolectricTestRunner::class)
class BaseScreenTest {
    @Test
    fun backPopsTheTopScreen() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val container = FrameLayout(activity)
        activity.setContentView(container)
        val router = ScreenRouter.attachToActivity(activity, container, null)
        router.setRoot(false, FirstScreen::class.java)
        router.startScreen(SecondScreen::class.java, null, false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The last child of the container is taken as the top screen.
        val second = container.getChildAt(container.childCount - 1)
        assertTrue(second is SecondScreen)

        // back() returning true means the top screen handled the press itself.
        assertTrue((second as BaseScreen).back())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        // A single child left means the second screen's view was removed, not just hidden.
        assertEquals(1, container.childCount)
        assertTrue(router.rootScreen() is FirstScreen)
    }
}
