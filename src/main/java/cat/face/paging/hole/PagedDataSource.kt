package cat.face.paging.hole

import io.reactivex.Observable

/**
 * Pages addressed by a cursor: a reload gives the first page, loadNext the page after nextFrom.
 * onNewData subscribes to the request and hands the next cursor to [PagingHelper.setNextFrom].
 */
interface PagedDataSource<T> {
    fun reload(helper: PagingHelper, pageSize: Int, isPullToRefresh: Boolean): Observable<T>

    fun loadNext(helper: PagingHelper, nextFrom: String?, pageSize: Int): Observable<T>

    fun onNewData(helper: PagingHelper, observable: Observable<T>?, isReload: Boolean)
}
