package cat.face.paging.hole

import cat.face.paging.BaseHelper
import cat.face.paging.DataDelegate

/**
 * Cursor paging: the next page loads when the last visible item comes within loadingStartOffset of
 * the end, until the source sets a null cursor. A reload clears the list when it fails. itemPrefetchHandler gets the prefetchDistance
 * positions ahead of the scroll.
 */
class PagingHelper(private val dataSource: PagedDataSource<*>,
                   dataDelegate: DataDelegate,
                   prefetchDistance: Int = 25,
                   itemPrefetchHandler: ((index: Int) -> Unit)? = null) :
        BaseHelper<String>(dataDelegate,
                true,
                LOADING_START_OFFSET,
                itemPrefetchHandler,
                prefetchDistance,
                true) {

    companion object {
        private const val PAGE_SIZE = 25
        private const val LOADING_START_OFFSET = 5
    }

    private var nextFrom: String? = null

    fun setNextFrom(nextFrom: String?) {
        this.nextFrom = nextFrom
    }

    override fun currentNextFrom(): String? = nextFrom

    @Suppress("UNCHECKED_CAST")
    override fun internalReload(isPullToRefreshReload: Boolean) {
        startLoading(isPullToRefreshReload, false)
        val source = dataSource as PagedDataSource<Any>
        source.onNewData(this, source.reload(this, PAGE_SIZE, isPullToRefreshReload).compose(requestObservableTransform(true)), isReload = true)
    }

    @Suppress("UNCHECKED_CAST")
    override fun internalLoadNext(next: String, fromScrollCallback: Boolean) {
        startLoading(false, fromScrollCallback)
        val source = dataSource as PagedDataSource<Any>
        source.onNewData(this, source.loadNext(this, next, PAGE_SIZE).compose(requestObservableTransform(false)), isReload = false)
    }

    override fun internalOnScroll(totalItemCount: Int, firstVisiblePosition: Int, lastVisiblePosition: Int, dx: Int, dy: Int) {
        val next = nextFrom ?: return
        if (!isLoadingInProgressScrollFlag && loadingEnabled && !isInErrorState
                && lastVisiblePosition >= totalItemCount - loadingStartOffset)
            internalLoadNext(next, fromScrollCallback = true)
    }
}
