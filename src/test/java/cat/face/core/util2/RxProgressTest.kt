/*
 * Checks that wrapProgress shows a loading ProgressDialog on the activity while the stream is
 * subscribed. It also checks that cancelling the dialog disposes the subscription, so the source
 * loses its observer.
 */
package cat.face.core.util2

import android.app.Activity
import android.app.ProgressDialog
import android.os.Looper
import io.reactivex.subjects.PublishSubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RxProgressTest {
    @Test
    fun showsTheLoadingTextWhileSubscribedAndCancelDisposes() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val source = PublishSubject.create<Int>()

        source.wrapProgress(activity).subscribe()
        // The looper is idled before the dialog is read, so a show posted to it has run.
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = ShadowDialog.getLatestDialog() as ProgressDialog
        assertTrue(dialog.isShowing)
        assertEquals("Loading…", shadowOf(dialog).message.toString())
        dialog.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        // A PublishSubject has no observers once the subscription is disposed, which is how the
        // test sees the cancel.
        assertFalse(source.hasObservers())
    }
}
