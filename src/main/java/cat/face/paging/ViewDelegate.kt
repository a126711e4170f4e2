package cat.face.paging

/**
 * The list view a [BaseHelper] drives: it reports scrolls, refresh and retry taps and data
 * changes, and shows the state the helper picks.
 */
interface ViewDelegate {
    fun addScrollListener(listener: PagingOnScrollListener)

    fun removeScrollListener(listener: PagingOnScrollListener)

    fun setOnRefreshAction(action: (() -> Unit)?)

    fun setRetryClickAction(action: (() -> Unit)?)

    /**
     * The action gets the position of the item under the tapped inline error and the item count.
     */
    fun setInlineRetryClickAction(action: ((position: Int, totalCount: Int) -> Unit)?)

    fun setOnDataChangedListener(listener: (() -> Unit)?)

    fun showBigLoading()

    fun showBigError()

    fun showSmallError()

    fun showSmallLoading()

    fun showList()

    fun showNoItems()

    fun hideRefreshIndicator()
}
