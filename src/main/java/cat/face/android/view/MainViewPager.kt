package cat.face.android.view

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import android.view.animation.Interpolator
import cat.face.android.widget.ViewPagerScroller

/**
 * Allow views reusing for viewpager pages access to touchedEvents
 *```
 *      override fun instantiateItem(container: ViewGroup?, position: Int): Any {
 *          val context = container!!.context
 *          val view: View = if (position == 0) {
 *             first_fragment_view
 *          } else {
 *              MainViewPager(context).apply { touchDispatcher = { event: MotionEvent -> second_fragment_view.dispatchTouchEvent(event) } }
 *          }
 *          container.addView(view)
 *          return view
 *      }
 * ```
 */
@SuppressLint("ViewConstructor")
class MainViewPager(context: Context) : ViewPager(context) {

    /**
     * Receives a copy of every event this pager intercepts or handles, before ViewPager processes
     * it.
     */
    var touchDispatcher: ((MotionEvent) -> Unit)? = null
    init {
        initScroller()
    }

    /**
     * Swaps ViewPager's private mScroller for a ViewPagerScroller that keeps the stock
     * interpolator; on any reflection failure the default scroller stays.
     */
    private fun initScroller() {
        try {
            val scrollerField = ViewPager::class.java.getDeclaredField("mScroller")
            scrollerField.isAccessible = true
            // sInterpolator is static, so it is read with a null receiver.
            val interpolatorField = ViewPager::class.java.getDeclaredField("sInterpolator")
            interpolatorField.isAccessible = true

            scrollerField.set(this, ViewPagerScroller(context, interpolatorField.get(null) as Interpolator))
        } catch (t: Throwable) {
            //ok, well, we tried
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // A copy is passed, so changes made by the dispatcher do not reach the event ViewPager
        // handles.
        touchDispatcher?.invoke(MotionEvent.obtain(ev))
        return super.onTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        touchDispatcher?.invoke(MotionEvent.obtain(ev))
        return super.onInterceptTouchEvent(ev)
    }
}
