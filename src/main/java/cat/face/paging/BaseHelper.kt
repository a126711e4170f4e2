package cat.face.paging

import android.os.Handler
import android.os.Looper
import cat.face.paging.preload.PreloadScrollListener
import io.reactivex.ObservableTransformer

/**
 * Common part of pagination.
 * Handles binding to [ViewDelegate]
 */

abstract class BaseHelper<NextFrom>(
        protected val dataDelegate: DataDelegate,
        private val clearOnReloadError: Boolean,
        protected val loadingStartOffset: Int,
        preloadCallback: ((Int) -> Unit)?,
        preloadCount: Int,
        loadingEnabledByDefault: Boolean
) {

    protected var loadingEnabled: Boolean = loadingEnabledByDefault

    //loading in progress (Network in progress and no Exception)
    protected var isLoadingInProgressDisplayFlag: Boolean = false

    //loading in progress (Network in progress but also by exception)
    protected var isLoadingInProgressScrollFlag: Boolean = false

    //last request ended with an error
    protected var isInErrorState: Boolean = false

    /**
     * [ViewDelegate] to update
     * on scroll
     * on action of request cancel
     */
    private var boundView: ViewDelegate? = null

    //recyclerview on scroll listener
    private val scrollListener: InfiniteOnScrollListener

    private val preloadScrollListener: PreloadScrollListener?

    init {
        this.scrollListener = InfiniteOnScrollListener()
        // Built only when a callback is given. The item count is read from the data delegate each
        // time it is needed.
        this.preloadScrollListener = preloadCallback?.let { PreloadScrollListener(preloadCount, preloadCallback) { dataDelegate.contentItemsCount() } }
    }

    /**
     * @param view view to bind
     * @param reloadOnBind if need reload when bind view to controller
     * @param reloadOnBindDelay delay before the reload on bind
     */
    fun bind(view: ViewDelegate, reloadOnBind: Boolean = true, reloadOnBindDelay: Long = 0) {
        // Clears listeners and actions from any previous view so none are registered twice.
        unbind()
        boundView = view

        preloadScrollListener?.let { view.addScrollListener(it) }
        view.addScrollListener(scrollListener)
        // Passing true skips the big and small loading views, because the refresh indicator is
        // already visible.
        view.setOnRefreshAction { reload(true) }
        view.setRetryClickAction { reload() }
        view.setInlineRetryClickAction { _, _ ->
            isInErrorState = false
            currentNextFrom()?.let { internalLoadNext(it, false) }
        }
        view.setOnDataChangedListener {
            checkState()
        }

        // Without a reload, the view still gets a state that matches the current data and flags.
        if (loadingEnabled && (reloadOnBind || isListEmpty())) {
            if (reloadOnBindDelay == 0L) {
                reload()
            } else {
                // The big loading view covers the delay so the empty list is not shown as having
                // no items.
                showBigLoading()
                uiHandler.postDelayed(
                        {
                            reload()
                        },
                        reloadOnBindDelay)
            }
        } else {
            checkState()
        }
    }

    //Detaches the bound view and drops a delayed reload that has not run yet
    fun destroy() {
        uiHandler.removeCallbacksAndMessages(null)
        unbind()
    }

    //Detaches the helper from the bound view
    fun unbind() {
        // Calling this when no view is bound does nothing.
        if (boundView != null) {
            preloadScrollListener?.let { boundView!!.removeScrollListener(it) }
            boundView!!.removeScrollListener(scrollListener)
            boundView!!.setOnRefreshAction(null)
            boundView!!.setOnDataChangedListener(null)
            boundView!!.setRetryClickAction(null)
            boundView!!.setInlineRetryClickAction(null)

            boundView = null
        }
    }

    /**
     * Big loading centered in list
     */
    private fun showBigLoading() {
        // Every view update below is skipped while no view is bound.
        if (boundView == null) return
        boundView!!.showBigLoading()
    }

    /**
     * Big error centered in list
     */
    private fun showBigError() {
        if (boundView == null) return
        boundView!!.showBigError()
    }

    /**
     * Small error in the bottom of list
     */
    private fun showSmallError() {
        if (boundView == null) return
        boundView!!.showSmallError()
    }

    /**
     * Small loading in the bottom of list
     */
    private fun showSmallLoading() {
        if (boundView == null) return
        boundView!!.showSmallLoading()
    }

    /**
     * Show list and hide errors and loadings
     */
    private fun showList() {
        if (boundView == null) return
        boundView!!.showList()
    }

    private fun showNoItems() {
        if (boundView == null) return
        boundView!!.showNoItems()
    }

    private fun hideRefreshIndicator() {
        if (boundView == null) {
            return
        }
        boundView!!.hideRefreshIndicator()
    }

    private fun isListEmpty(): Boolean {
        return dataDelegate.isListEmpty()
    }

    /**
     * This reload called from bind() or from actions (for example pull to refresh)
     * Calls [internalReload] to reload data.
     */
    fun reload() {
        reload(false)
    }

    /**
     * This reload called from bind() or from actions (for example pull to refresh)
     * Calls [internalReload] to reload data.
     */
    fun reload(isPullToRefreshReload: Boolean) {
        internalReload(isPullToRefreshReload)
    }

    private val uiHandler = Handler(Looper.getMainLooper())

    //Shows the view state matching the current flags, always on the main thread
    private fun checkState() {
        val r = Runnable {
            // An error takes priority. While loading without an error, the current view is left as
            // it is.
            if (isInErrorState) {
                if (isListEmpty()) {
                    showBigError()
                } else {
                    showSmallError()
                }
            } else if (!isLoadingInProgressDisplayFlag) {
                if (isListEmpty()) {
                    showNoItems()
                } else {
                    showList()
                }
            }
        }

        // Runs at once on the main thread and is posted from any other thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            r.run()
        } else {
            uiHandler.post(r)
        }
    }

    protected abstract fun internalOnScroll(totalItemCount: Int,
                                            firstVisiblePosition: Int,
                                            lastVisiblePosition: Int,
                                            dx: Int,
                                            dy: Int)

    /**
     * Request to load next page
     *
     * @param next                page to load
     * @param fromScrollCallback  if the method called from the scroll callback
     */
    protected abstract fun internalLoadNext(next: NextFrom, fromScrollCallback: Boolean)

    protected fun startLoading(isPullToRefreshReload: Boolean, fromScrollCallback: Boolean) {
        // The display flag is cleared by the first emitted item, but the scroll flag is only
        // cleared when the request completes or is disposed.
        isLoadingInProgressDisplayFlag = true
        isLoadingInProgressScrollFlag = true

        // Pull-to-refresh shows its own indicator, so no big or small loading view is shown for
        // it.
        if (!isPullToRefreshReload) {
            if (fromScrollCallback) {
                // The indicator update is posted to a later main-loop pass instead of running
                // inside the scroll callback.
                uiHandler.post {
                    if (isListEmpty()) {
                        showBigLoading()
                    } else {
                        showSmallLoading()
                    }
                }
            } else {
                if (isListEmpty()) {
                    showBigLoading()
                } else {
                    showSmallLoading()
                }
            }
        }
    }

    private fun stopLoading() {
        isLoadingInProgressDisplayFlag = false
        isLoadingInProgressScrollFlag = false
        hideRefreshIndicator()
    }

    /**
     * Transformer to be added in request chain
     */
    protected fun requestObservableTransform(isReload: Boolean): ObservableTransformer<Any?, out Any> {
        return ObservableTransformer<Any?, Any> { upstream ->
            upstream.doOnNext{
                // Each item clears the display flag but leaves the scroll flag set, so the list
                // shows while the request is still running.
                isInErrorState = false
                isLoadingInProgressDisplayFlag = false
                checkState()
            }
                    .doOnTerminate{ isInErrorState = false }
                    .doOnError {
                        // Clearing the data makes the list empty, so the next state check shows
                        // the big error instead of the small one.
                        if (isReload && clearOnReloadError) {
                            dataDelegate.clear()
                        }
                        // The doOnTerminate above runs first and clears this flag, so after an
                        // error the flag ends up true. No dispose follows an error, so loading
                        // ends here and the error view is shown.
                        isInErrorState = true
                        stopLoading()
                        checkState()
                    }
                    .doOnComplete {
                        stopLoading()
                        checkState()
                    }
                    .doOnDispose {
                        // Disposing resets the loading flags and the refresh indicator, just as
                        // completion does.
                        stopLoading()
                        checkState()
                    }

        }
    }

    /**
     * Returns the current "from" data
     * @return current "from" data or null if no data is set
     */
    protected abstract fun currentNextFrom(): NextFrom?

    /**
     * This reload called from bind() or from actions (for example pull to refresh)
     */
    protected abstract fun internalReload(isPullToRefreshReload: Boolean)

    /**
     * Scroll listener for recycler view
     */
    private inner class InfiniteOnScrollListener : PagingOnScrollListener {

        /**
         * Called from scroll listener.
         * Checks that it's necessary to load new page.
         * @param totalItemCount
         * @param firstVisiblePosition
         * @param lastVisiblePosition
         */
        override fun onScroll(totalItemCount: Int, firstVisiblePosition: Int, lastVisiblePosition: Int, dx: Int, dy: Int) {
            internalOnScroll(totalItemCount, firstVisiblePosition, lastVisiblePosition, dx, dy)
        }
    }

}
