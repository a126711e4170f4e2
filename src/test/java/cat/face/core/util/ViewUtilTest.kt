/*
 * Exercises three helpers on a plain activity: ViewFader showing a view after a hide,
 * SingleViewSwitcher starting with no view shown, and DefaultBrowserOpener when the system
 * resolver is the default for web links.
 */
package cat.face.core.util

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import cat.face.android.idle
import cat.face.android.util.SingleViewSwitcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewUtilTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun showFadesInAViewHiddenInPlaceOrStillHiding() {
        val view = View(activity)
        val fader = ViewFader(view)
        // In the first case the hide runs to its end before show, which must bring the alpha back
        // to 1.
        fader.hide(false)
        idle()
        fader.show()
        idle()
        assertEquals(1f, view.alpha)

        // In the second case show comes while the hide is still pending, and show must win once
        // the looper runs.
        fader.hide(true)
        fader.show()
        idle()
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(1f, view.alpha)
    }

    @Test
    fun aSwitcherWithNoViewShownShowsTheFirstOneAskedFor() {
        val views = arrayOf(View(activity), View(activity))
        // -1 is passed as the shown index, so no view is shown yet; switching to 1 makes that view
        // visible and sets the other to gone.
        SingleViewSwitcher(views, -1).switchTo(1)
        assertEquals(listOf(View.GONE, View.VISIBLE), views.map { it.visibility })
    }

    @Test
    fun aLinkOpensThroughTheChooserWhenNoBrowserIsTheDefault() {
        val chooser = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "android"; name = "com.android.internal.app.ResolverActivity" }
        }
        // Makes the platform's resolver activity the answer for a web view intent, as when the
        // user has picked no default browser.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://")), chooser)

        DefaultBrowserOpener.openLink(activity, "https://example.org/")

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Uri.parse("https://example.org/"), started.data)
        // The started intent carries the link but names no package, so no particular browser is
        // forced.
        assertNull(started.`package`)
    }
}
