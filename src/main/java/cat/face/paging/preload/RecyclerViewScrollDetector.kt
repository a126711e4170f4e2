package cat.face.paging.preload

import cat.face.paging.PagingOnScrollListener

/**
 * Tells the scroll direction: a positive dy moves toward the end of the list (down), a negative
 * one toward its start (up). A scroll without vertical movement reports neither.
 */
abstract class RecyclerViewScrollDetector : PagingOnScrollListener {

    override fun onScroll(totalItemCount: Int, firstVisiblePosition: Int, lastVisiblePosition: Int, dx: Int, dy: Int) {
        if (dy > 0) onScrollDown() else if (dy < 0) onScrollUp()
    }

    abstract fun onScrollDown()

    abstract fun onScrollUp()
}
