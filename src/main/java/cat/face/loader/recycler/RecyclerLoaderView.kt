/*
 * Stacks a RecyclerView inside a SwipeRefreshLayout, with centred progress, error and empty views,
 * and keeps one of them visible at a time through showState. showState also sets the inline
 * decoration mode and notifies the state listener. A paging helper drives all of this through
 * viewDelegate. The inline loading and reload bands are item decorations whose delegates come from
 * the StateDecorationManager. A touch listener finds taps on the reload band and reports the
 * tapped item's position and the item count, and an adapter observer turns every adapter change
 * into one data-changed callback.
 */
package cat.face.loader.recycler

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import cat.face.loader.decoration.AnimatedDecoration
import cat.face.loader.decoration.BaseDecoration
import cat.face.loader.decoration.R
import cat.face.loader.decoration.StaticDecoration
import cat.face.loader.decoration.drawable.ProgressDecorationDrawable
import cat.face.loader.decoration.drawable.ReloadDecorationDrawable
import cat.face.loader.recycler.decorationstrategy.BaseStrategy
import cat.face.loader.recycler.decorationstrategy.DecorationMode
import cat.face.paging.PagingOnScrollListener
import cat.face.paging.ViewDelegate

/**
 * A RecyclerView inside a pull-to-refresh layout, with full-size loading, error and empty views and
 * an inline loading or reload decoration at the items the decoration strategy picks (by default
 * below the last one).
 */
class RecyclerLoaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    val recyclerView: RecyclerView = RecyclerView(context)
    val swipeRefreshView: SwipeRefreshLayout = SwipeRefreshLayout(context)
    private val progressView = ProgressBar(context)
    private val errorView = TextView(context)
    private val emptyView = TextView(context)

    /**
     * The lambdas give the manager the live item count and a way to redraw the decorations.
     * LastItemStrategy places the bands until setDecorationStrategy replaces it.
     */
    private val decorationManager = StateDecorationManager(
            { recyclerView.adapter?.itemCount ?: 0 },
            { recyclerView.invalidateItemDecorations() },
            LastItemStrategy)
    /**
     * Kept in a field, unlike the loading decoration, because onInlineErrorClick needs its
     * delegate, its band position and its height.
     */
    private val errorDecoration = StaticDecoration(decorationManager.errorDelegate, ReloadDecorationDrawable(context))
    private val clickDetector = ClickDetector()

    private var itemDecoration: RecyclerView.ItemDecoration? = null
    private var stateListener: SimpleStateListener? = null
    private var scrollListener: PagingOnScrollListener? = null
    private var retryAction: (() -> Unit)? = null
    private var inlineRetryAction: ((Int, Int) -> Unit)? = null
    private var dataChangedListener: (() -> Unit)? = null

    /**
     * Every kind of adapter change collapses into the single dataChangedListener call, and the
     * range details are dropped.
     */
    private val dataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            dataChangedListener?.invoke()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = onChanged()

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = onChanged()

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = onChanged()

        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = onChanged()
    }

    var adapter: RecyclerView.Adapter<*>?
        get() = recyclerView.adapter
        /**
         * JvmName stops this setter's JVM signature from clashing with the setAdapter method
         * below.
         */
        @JvmName("assignAdapter") set(value) = setAdapter(value)

    /**
     * What a paging helper drives.
     */
    val viewDelegate: ViewDelegate = object : ViewDelegate {
        override fun addScrollListener(listener: PagingOnScrollListener) = this@RecyclerLoaderView.addScrollListener(listener)

        // A fresh wrapper is passed, so removal relies on wrappers of the same listener comparing
        // equal.
        override fun removeScrollListener(listener: PagingOnScrollListener) =
                recyclerView.removeOnScrollListener(PagingOnScrollListenerWrapper(listener))

        override fun setOnRefreshAction(action: (() -> Unit)?) {
            // A null action clears the refresh listener.
            swipeRefreshView.setOnRefreshListener(action?.let { SwipeRefreshLayout.OnRefreshListener(it) })
        }

        override fun setRetryClickAction(action: (() -> Unit)?) {
            retryAction = action
        }

        override fun setInlineRetryClickAction(action: ((position: Int, totalCount: Int) -> Unit)?) {
            inlineRetryAction = action
        }

        override fun setOnDataChangedListener(listener: (() -> Unit)?) {
            dataChangedListener = listener
        }

        // The big states hide the list and drop the inline band. The small states keep the list
        // visible and only switch the decoration mode.
        override fun showBigLoading() = showState(progressView, DecorationMode.NONE) { it.onLoading() }

        override fun showBigError() = showState(errorView, DecorationMode.NONE) { it.onError() }

        override fun showSmallError() = showState(swipeRefreshView, DecorationMode.ERROR) { it.onContent() }

        override fun showSmallLoading() = showState(swipeRefreshView, DecorationMode.LOADING) { it.onContent() }

        override fun showList() = showState(swipeRefreshView, DecorationMode.NONE) { it.onContent() }

        override fun showNoItems() = showState(emptyView, DecorationMode.NONE) { it.onEmpty() }

        override fun hideRefreshIndicator() {
            swipeRefreshView.isRefreshing = false
        }
    }

    init {
        // The refresh layout starts as the only visible child; the three state views start GONE
        // and sit centred above it.
        swipeRefreshView.addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(swipeRefreshView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        errorView.setText(R.string.loader_error)
        emptyView.setText(R.string.loader_empty)
        for (view in arrayOf(progressView, errorView, emptyView)) {
            view.visibility = View.GONE
            addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
        errorView.setOnClickListener { retryAction?.invoke() }
        // Both state decorations are added here, before any decoration set through
        // setItemDecoration, so replacing that one never removes them.
        recyclerView.addItemDecoration(AnimatedDecoration(decorationManager.loadingDelegate, ProgressDecorationDrawable(context)))
        recyclerView.addItemDecoration(errorDecoration)
        // The listener only observes: returning false leaves every touch to the list, so scrolling
        // and item clicks keep working.
        recyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                // Every event goes to the detector, so it has seen the whole gesture when
                // ACTION_UP is checked.
                clickDetector.registerEvent(e, 0, 0)
                if (e.action == MotionEvent.ACTION_UP && decorationManager.mode == DecorationMode.ERROR
                        && clickDetector.isValidAndActualClickEvent()) {
                    // Only checked while the reload band is shown, so taps in the other modes are
                    // ignored.
                    onInlineErrorClick(e.y)
                }
                return false
            }
        })
    }

    /**
     * Looks through the visible children for the reload band that contains the tap's y, in the
     * list's coordinates, and reports that item's adapter position and the item count; a tap
     * outside every band does nothing. Example: a band below an item whose bottom is at 500 with a
     * height of 48 covers 500 to 548, so a tap at y 520 fires for that item.
     */
    private fun onInlineErrorClick(y: Float) {
        for (i in 0 until recyclerView.childCount) {
            val child = recyclerView.getChildAt(i)
            val position = recyclerView.getChildAdapterPosition(child)
            // Children without an adapter position, and those whose item has no band, are skipped.
            if (position == RecyclerView.NO_POSITION || !errorDecoration.getDelegate().shouldDraw(position)) continue
            val top = errorDecoration.bandTop(child, position)
            if (y >= top && y <= top + errorDecoration.height) {
                inlineRetryAction?.invoke(position, recyclerView.adapter?.itemCount ?: 0)
                return
            }
        }
    }

    /**
     * All four views are set, so only the requested one shows; after that the decoration mode is
     * switched and the listener is notified last.
     */
    private fun showState(visible: View, mode: DecorationMode, notify: (SimpleStateListener) -> Unit) {
        for (view in arrayOf(swipeRefreshView, progressView, errorView, emptyView)) {
            view.visibility = if (view === visible) View.VISIBLE else View.GONE
        }
        decorationManager.mode = mode
        stateListener?.let(notify)
    }

    fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        // The observer moves to the new adapter, so a replaced adapter's changes no longer reach
        // dataChangedListener.
        recyclerView.adapter?.unregisterAdapterDataObserver(dataObserver)
        recyclerView.adapter = adapter
        adapter?.registerAdapterDataObserver(dataObserver)
    }

    /**
     * Replaces the decoration set here before; the inline state decorations stay.
     */
    fun setItemDecoration(decoration: RecyclerView.ItemDecoration) {
        // Only the one decoration set here is tracked, so calling this again swaps it instead of
        // stacking a second one.
        itemDecoration?.let { recyclerView.removeItemDecoration(it) }
        itemDecoration = decoration
        recyclerView.addItemDecoration(decoration)
    }

    fun setStateListener(listener: SimpleStateListener?) {
        stateListener = listener
    }

    /**
     * Replaces the listener set here before; listeners added with addScrollListener stay.
     */
    fun setScrollListener(listener: PagingOnScrollListener?) {
        // Removal relies on wrappers of the same listener comparing equal, as in viewDelegate.
        scrollListener?.let { recyclerView.removeOnScrollListener(PagingOnScrollListenerWrapper(it)) }
        scrollListener = listener
        listener?.let { addScrollListener(it) }
    }

    fun addScrollListener(listener: PagingOnScrollListener) {
        recyclerView.addOnScrollListener(PagingOnScrollListenerWrapper(listener))
    }

    /**
     * Invalidating makes the list recompute the offsets with the new strategy's positions and
     * sides.
     */
    fun setDecorationStrategy(strategy: BaseStrategy) {
        decorationManager.decorationStrategy = strategy
        recyclerView.invalidateItemDecorations()
    }

    /**
     * The list shows the adapter's items without extra rows, so adapter and data positions agree.
     */
    fun dataPosition(adapterPosition: Int): Int = adapterPosition

    fun smoothScrollTo(position: Int) {
        recyclerView.smoothScrollToPosition(position)
    }

    /**
     * Empty defaults: override the states you need.
     */
    open class SimpleStateListener {
        open fun onContent() {}
        open fun onLoading() {}
        open fun onEmpty() {}
        open fun onError() {}
    }

    /**
     * The inline state shows below the last item.
     */
    private object LastItemStrategy : BaseStrategy {
        /**
         * Example: with 10 items only position 9 gets the band; with 0 items no position matches.
         */
        override fun shouldDrawAt(position: Int, totalCount: Int) = position == totalCount - 1

        override fun drawSide(position: Int, totalCount: Int) = BaseDecoration.DrawSide.BOTTOM
    }
}
