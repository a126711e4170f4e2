package cat.face.paging

/**
 * Receives list scroll updates; onScrollStateChanged has an empty default, so implementers only
 * need onScroll.
 */
interface PagingOnScrollListener {
    companion object {
        /**
         * Scroll state values passed to onScrollStateChanged; the preload listener skips
         * preloading while SETTLING.
         */
        const val SCROLL_STATE_IDLE = 0
        const val SCROLL_STATE_DRAGGING = 1
        const val SCROLL_STATE_SETTLING = 2
    }

    /**
     * Callback method to be invoked when the list has been scrolled.
     *
     * @param totalItemCount count of all items in adapter
     * @param firstVisiblePosition position of the first visible item
     * @param lastVisiblePosition position of the last visible item
     * @param dx The amount of horizontal scroll
     * @param dy The amount of vertical scroll
     */
    fun onScroll(totalItemCount: Int,
                 firstVisiblePosition: Int,
                 lastVisiblePosition: Int,
                 dx: Int,
                 dy: Int)

    /**
     * @param newState The updated scroll state
     */
    fun onScrollStateChanged(newState: Int) {}
}
