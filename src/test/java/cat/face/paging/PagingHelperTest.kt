/*
 * Drives PagingHelper and HolesHelper with in-memory fakes and asserts on what they record.
 * RecordingView logs each state call by name and keeps the scroll listeners and retry action the
 * helper registers, so a test can scroll or tap retry by hand. Items holds the loaded numbers that
 * both helpers count through DataDelegate. Pages serves numbered pages linked by a string cursor
 * and can be set to fail, and an inline HolesDataSource serves a single gap. Each source's
 * onNewData writes results into Items and feeds the next cursor back to the helper.
 */
package cat.face.paging

import cat.face.paging.hole.PagedDataSource
import cat.face.paging.hole.PagingHelper
import cat.face.paging.holes.HolesDataSource
import cat.face.paging.holes.HolesHelper
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PagingHelperTest {

    /** Records the states the helper shows and keeps its scroll listeners. */
    private class RecordingView : ViewDelegate {
        /**
         * Only the helper calls the show methods, so this list is the exact order of states it
         * chose.
         */
        val states = ArrayList<String>()
        val scrollListeners = ArrayList<PagingOnScrollListener>()
        var retry: (() -> Unit)? = null
        override fun addScrollListener(listener: PagingOnScrollListener) { scrollListeners += listener }
        override fun removeScrollListener(listener: PagingOnScrollListener) { scrollListeners -= listener }
        override fun setOnRefreshAction(action: (() -> Unit)?) {}
        override fun setRetryClickAction(action: (() -> Unit)?) { retry = action }
        override fun setInlineRetryClickAction(action: ((position: Int, totalCount: Int) -> Unit)?) {}
        override fun setOnDataChangedListener(listener: (() -> Unit)?) {}
        override fun showBigLoading() { states += "bigLoading" }
        override fun showBigError() { states += "bigError" }
        override fun showSmallError() { states += "smallError" }
        override fun showSmallLoading() { states += "smallLoading" }
        override fun showList() { states += "list" }
        override fun showNoItems() { states += "noItems" }
        override fun hideRefreshIndicator() {}
        /**
         * Iterates over a copy, so a listener that adds or removes itself inside onScroll doesn't
         * change the list being walked.
         */
        fun scrollTo(total: Int, last: Int) = scrollListeners.toList().forEach { it.onScroll(total, 0, last, 0, 10) }
    }

    private class Items : DataDelegate {
        val items = ArrayList<Int>()
        override fun isListEmpty() = items.isEmpty()
        override fun contentItemsCount() = items.size
        override fun clear() = items.clear()
    }

    /** Pages of 10 numbers; the cursor is the next page's first number, none after "20". */
    private class Pages(val items: Items) : PagedDataSource<Pair<String?, List<Int>>> {
        val requested = ArrayList<String?>()
        var fail = false
        /**
         * A reload always starts again from cursor "0".
         */
        override fun reload(helper: PagingHelper, pageSize: Int, isPullToRefresh: Boolean) = page("0")
        override fun loadNext(helper: PagingHelper, nextFrom: String?, pageSize: Int) = page(nextFrom)
        private fun page(from: String?): Observable<Pair<String?, List<Int>>> {
            // The cursor is recorded before the failure check, so failed requests are counted too.
            requested += from
            if (fail) return Observable.error(RuntimeException("offline"))
            // A null cursor would throw here, so the tests rely on the helper never asking for the
            // page after the last one.
            val start = from!!.toInt()
            // Worked cases: "0" gives ("10", 0..9), "10" gives ("20", 10..19), and "20" gives
            // (null, 20..29), which ends the cursor chain.
            return Observable.just((if (start < 20) "${start + 10}" else null) to (start until start + 10).toList())
        }
        override fun onNewData(helper: PagingHelper, observable: Observable<Pair<String?, List<Int>>>?, isReload: Boolean) {
            // Observable.just emits during subscribe, so the data is in Items before this returns.
            // A reload clears the old items before appending. The empty error handler keeps a
            // failed page from being raised here.
            observable?.subscribe({ helper.setNextFrom(it.first); if (isReload) items.clear(); items.items += it.second }, {})
        }
    }

    @Test
    fun pagesFollowTheCursorAsTheListNearsItsEndUntilThereIsNone() {
        val items = Items()
        val pages = Pages(items)
        val view = RecordingView()
        PagingHelper(pages, items).bind(view)

        // Only two of these four scrolls are expected to fetch a page.
        view.scrollTo(10, 2)
        view.scrollTo(10, 8)
        view.scrollTo(20, 18)
        view.scrollTo(30, 29)

        // "0" is what reload asks for. "10" and "20" come from the scrolls, and after page "20"
        // the cursor is null, so the scroll to 29 of 30 asks for nothing.
        assertEquals(listOf("0", "10", "20"), pages.requested)
        assertEquals(30, items.items.size)
        assertEquals("list", view.states.last())
    }

    @Test
    fun aFailedReloadEndsLoadingWithTheBigErrorAndRetryLoadsAgain() {
        val items = Items()
        val pages = Pages(items).apply { fail = true }
        val view = RecordingView()
        PagingHelper(pages, items).bind(view)

        // A failing first load is expected to show only the big loading state and then the big
        // error, with no list in between.
        assertEquals(listOf("bigLoading", "bigError"), view.states)

        pages.fail = false
        // The action here is the one the helper passed to setRetryClickAction.
        view.retry!!()

        assertEquals(10, items.items.size)
        assertEquals("list", view.states.last())
    }

    @Test
    fun scrollingToAVisibleHoleLoadsThatHoleOnce() {
        val items = Items()
        val loaded = ArrayList<String>()
        val source = object : HolesDataSource<String, List<Int>> {
            // After the hole's data arrives, onNewData sets this to null, so the helper no longer
            // sees a visible hole.
            var hole: String? = "gap-after-9"
            override fun reload(helper: HolesHelper<String>) = null to Observable.just((0 until 10).toList())
            override fun loadNext(helper: HolesHelper<String>, hole: String): Pair<String, Observable<List<Int>>> {
                loaded += hole
                return hole to Observable.just((10 until 20).toList())
            }
            override fun visibleHole(scrollToTop: Boolean) = hole
            override fun onNewData(helper: HolesHelper<String>, data: Pair<String?, Observable<List<Int>>?>, isReload: Boolean) {
                // The hole is cleared only for loadNext data. A reload returns no hole of its own,
                // so the hole stays in place.
                data.second?.subscribe { items.items += it; if (!isReload) hole = null }
            }
        }
        val view = RecordingView()
        HolesHelper(source, items).bind(view)

        view.scrollTo(10, 9)
        view.scrollTo(20, 19)

        // The second scroll finds no visible hole, so the hole is loaded only once and the list
        // grows from 10 to 20 items.
        assertEquals(listOf("gap-after-9"), loaded)
        assertEquals(20, items.items.size)
    }
}
