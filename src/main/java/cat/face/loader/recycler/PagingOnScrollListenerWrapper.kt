/*
 * Adapts RecyclerView scroll callbacks to a PagingOnScrollListener. Scroll-state changes are
 * forwarded as the listener's own constants. Each onScrolled reports the item count, the visible
 * range and the deltas. Equality and hashCode depend only on the wrapped listener, so a new
 * wrapper around the same listener matches one already held in a list.
 */
package cat.face.loader.recycler

import android.support.v7.widget.RecyclerView
import cat.face.paging.PagingOnScrollListener

internal class PagingOnScrollListenerWrapper(val scroll: PagingOnScrollListener) : RecyclerView.OnScrollListener() {

    /**
     * Any other state value is dropped silently.
     */
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        // Idle, dragging and settling states are passed on with the same values
        when (newState) {
            RecyclerView.SCROLL_STATE_IDLE -> scroll.onScrollStateChanged(PagingOnScrollListener.SCROLL_STATE_IDLE)
            RecyclerView.SCROLL_STATE_DRAGGING -> scroll.onScrollStateChanged(PagingOnScrollListener.SCROLL_STATE_DRAGGING)
            RecyclerView.SCROLL_STATE_SETTLING -> scroll.onScrollStateChanged(PagingOnScrollListener.SCROLL_STATE_SETTLING)
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // The double-bang throws if the RecyclerView has no adapter.
        val itemCount = recyclerView.adapter!!.itemCount
        val firstVisiblePosition = ListsUtil.getFirstVisiblePosition(recyclerView)
        // Either position can be NO_POSITION when the layout manager is not linear.
        val lastVisiblePosition = ListsUtil.getLastVisiblePosition(recyclerView)
        scroll.onScroll(itemCount, firstVisiblePosition, lastVisiblePosition, dx, dy)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as PagingOnScrollListenerWrapper

        if (scroll != other.scroll) return false

        return true
    }

    override fun hashCode(): Int {
        return scroll.hashCode()
    }
}
