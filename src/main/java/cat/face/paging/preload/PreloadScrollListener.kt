/*
 * Preloads items near the visible range while the user scrolls, and does nothing while a fling is
 * settling. onScrollStateChanged records the state, and onScroll clamps the visible positions to
 * the content count. onScroll forwards to the detector only when the count or range changed. The
 * up and down hooks call preloadCallback for up to preloadCount positions from the edge being
 * scrolled toward, stop at the list bounds and swallow callback exceptions.
 */
package cat.face.paging.preload

import cat.face.paging.PagingOnScrollListener

class PreloadScrollListener(private val preloadCount: Int, private val preloadCallback: (index: Int) -> Unit, private val contentItemCountProvider: () -> Int) : RecyclerViewScrollDetector() {
    private var scrollState: Int = PagingOnScrollListener.SCROLL_STATE_IDLE

    /**
     * The last seen count and range start at -1, so the first onScroll always forwards.
     */
    private var itemsCount = -1
    private var firstVisible = -1
    private var lastVisible = -1

    override fun onScrollStateChanged(newState: Int) {
        scrollState = newState
    }

    override fun onScroll(totalItemCount: Int, firstVisiblePosition: Int, lastVisiblePosition: Int, dx: Int, dy: Int) {
        val itemCount = contentItemCountProvider()
        val first = if (firstVisiblePosition < 0) 0 else firstVisiblePosition
        // Clamps last into 0..itemCount-1, e.g. 12 with 10 items becomes 9; with 0 items it
        // becomes -1.
        val last = if (lastVisiblePosition < 0) 0 else if (lastVisiblePosition < itemCount) lastVisiblePosition else itemCount - 1

        // Repeat callbacks with the same count and range are not forwarded.
        if (itemsCount != itemCount || firstVisible != first || lastVisible != last) {
            itemsCount = itemCount
            firstVisible = first
            lastVisible = last

            // Forwards the raw positions, not the clamped ones.
            super.onScroll(totalItemCount, firstVisiblePosition, lastVisiblePosition, dx, dy)
        }
    }

    override fun onScrollDown() {
        // No preloading with no content or while a fling settles.
        if (itemsCount == 0 || scrollState == PagingOnScrollListener.SCROLL_STATE_SETTLING) return
        // Starts at lastVisible itself: with preloadCount 3 and lastVisible 7, positions 7, 8 and
        // 9 are tried.
        for (i in 0..preloadCount - 1) {
            val position = lastVisible + i
            // Stops at the end of the content.
            if (position >= itemsCount) return
            try {
                preloadCallback(position)
            } catch(e: Exception) {
                // preload failures are ignored
            }
        }
    }

    override fun onScrollUp() {
        if (itemsCount == 0 || scrollState == PagingOnScrollListener.SCROLL_STATE_SETTLING) return
        for (i in 0..preloadCount - 1) {
            // Walks back from firstVisible, e.g. 4, 3, 2 for preloadCount 3, and stops below zero.
            val position = firstVisible - i
            if (position < 0) return
            try {
                preloadCallback(position)
            } catch(e: Exception) {
                // preload failures are ignored
            }
        }
    }
}
