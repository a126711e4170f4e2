/*
 * Lays out a RecyclerLoaderView holding three fixed-height items with its small inline error
 * shown, then taps twice to check that only a tap in the band below the last item calls the inline
 * retry action. The action receives the position and the total count, which the test records in
 * order.
 */
package cat.face.loader

import android.os.SystemClock
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import cat.face.loader.recycler.RecyclerLoaderView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RecyclerLoaderViewTest {
    @Test
    fun tappingTheInlineErrorBelowTheLastItemRetriesThatItem() {
        val context = RuntimeEnvironment.getApplication()
        val view = RecyclerLoaderView(context)
        view.recyclerView.layoutManager = LinearLayoutManager(context)
        // Three items of 100 px each fill y 0 to 300, so y 250 lands on the item at position 2 and
        // y 330 lands below all items.
        view.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = 3
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                    object : RecyclerView.ViewHolder(View(context).apply { layoutParams = RecyclerView.LayoutParams(-1, 100) }) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
        }
        val retried = ArrayList<Pair<Int, Int>>()
        // The lambda appends each (position, total) pair, so the list also shows how many times
        // retry fired.
        view.viewDelegate.setInlineRetryClickAction { position, total -> retried += position to total }

        view.viewDelegate.showSmallError()
        // Measure and layout must run before the taps, or no child has a position for the touch to
        // land on.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 480, 800)
        tap(view.recyclerView, 250f)  // on the last item: no retry
        tap(view.recyclerView, 330f)  // in the band below it

        // Exactly one entry means the tap on the item did nothing, and the band tap reported the
        // last position, 2, out of a total of 3.
        assertEquals(listOf(2 to 3), retried)
    }

    /**
     * Sends a DOWN and an UP at the same point and time, x 240 being mid-width, straight to the
     * given view.
     */
    private fun tap(target: View, y: Float) {
        val time = SystemClock.uptimeMillis()
        target.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 240f, y, 0))
        target.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 240f, y, 0))
    }
}
