/*
 * Drives hole-based paging on top of BaseHelper. Reloads and scroll-triggered loads first mark
 * loading as started. They then ask the data source for a hole and its request, wrap the request
 * with the base transform and pass both back to the data source's onNewData. Which hole loads next
 * comes from the data source's visibleHole, with scroll direction steering the search.
 */
package cat.face.paging.holes

import cat.face.paging.BaseHelper
import cat.face.paging.DataDelegate

class HolesHelper<Hole>(private val dataSource: HolesDataSource<Hole, *>,
                        dataDelegate: DataDelegate,
                        clearOnReloadError: Boolean = true,
                        loadingStartOffset: Int = 5,
                        preloadCallback: ((index: Int) -> Unit)? = null,
                        preloadCount: Int = 3,
                        loadingEnabledByDefault: Boolean = true) :
        BaseHelper<Hole>(dataDelegate,
                clearOnReloadError,
                loadingStartOffset,
                preloadCallback,
                preloadCount,
                loadingEnabledByDefault) {

    /**
     * Reports the hole found when searching toward the top as the current next position.
     */
    override fun currentNextFrom(): Hole? = dataSource.visibleHole(scrollToTop = true)

    @Suppress("UNCHECKED_CAST")
    override fun internalReload(isPullToRefreshReload: Boolean) {
        // Skips the reload while a load is already shown as in progress.
        if (!isLoadingInProgressDisplayFlag) {
            startLoading(isPullToRefreshReload, false)
            // The cast lets the request, once composed with the reload transform, be handed back
            // typed as Any, since the source's result type is unknown here.
            val (hole, observable) = dataSource.reload(this)
            (dataSource as HolesDataSource<Hole, Any>).onNewData(this, hole to observable.compose(requestObservableTransform(true)), isReload = true)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun internalLoadNext(next: Hole, fromScrollCallback: Boolean) {
        // Loading is marked as started before the data source builds the request.
        startLoading(isPullToRefreshReload = false, fromScrollCallback = fromScrollCallback)
        val (hole, observable) = dataSource.loadNext(this, next)
        (dataSource as HolesDataSource<Hole, Any>).onNewData(this, hole to observable.compose(requestObservableTransform(false)), isReload = false)
    }

    override fun internalOnScroll(totalItemCount: Int, firstVisiblePosition: Int, lastVisiblePosition: Int, dx: Int, dy: Int) {
        // A negative dy means scrolling toward the top, so the source searches upward for a hole.
        val scrollToTop = dy < 0
        val next = dataSource.visibleHole(scrollToTop)

        // Loads only when nothing is loading, a hole is visible, loading is enabled and no error
        // is pending.
        if (!isLoadingInProgressDisplayFlag && next != null && loadingEnabled && !isInErrorState)
            internalLoadNext(next, fromScrollCallback = true)
    }
}
