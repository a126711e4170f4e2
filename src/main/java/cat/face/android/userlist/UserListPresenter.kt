/*
 * Acts as both the data source and the data delegate of its own PagingHelper. The helper asks
 * reload or loadNext for an Observable of a page, then passes it to onNewData. onNewData
 * subscribes, stores the page's next cursor, and replaces or extends dataSet.
 */
package cat.face.android.userlist

import cat.face.android.FaceCatApp
import cat.face.android.api.ChatApi
import cat.face.android.messenger.model.ImUser
import cat.face.dataset.ListDataSet
import cat.face.paging.DataDelegate
import cat.face.paging.hole.PagedDataSource
import cat.face.paging.hole.PagingHelper
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

/**
 * The chat's members, a page at a time.
 */
class UserListPresenter(private val view: UserListContract.View, private val chatId: Long) :
    UserListContract.Presenter, PagedDataSource<Pair<String?, List<ImUser>>>, DataDelegate {

    private val dataSet = ListDataSet<ImUser>()
    private val helper = PagingHelper(this, this)
    private val disposables = CompositeDisposable()

    init {
        // The view receives the helper and the list on construction, before any page loads.
        view.bindList(helper, dataSet)
    }

    /**
     * An empty cursor means the first page; pull-to-refresh is loaded the same way.
     */
    override fun reload(helper: PagingHelper, pageSize: Int, isPullToRefresh: Boolean) = load("", pageSize)

    /**
     * A null cursor becomes the empty one, which asks for the first page again.
     */
    override fun loadNext(helper: PagingHelper, nextFrom: String?, pageSize: Int) = load(nextFrom ?: "", pageSize)

    private fun load(from: String, count: Int): Observable<Pair<String?, List<ImUser>>> =
        FaceCatApp.instance().api().requestUI {
            val page = ChatApi().getChatUsers(chatId, from, count)
            page.next_from to page.items.map { ImUser.fromApiUser(it) }
        }

    override fun onNewData(helper: PagingHelper, observable: Observable<Pair<String?, List<ImUser>>>?, isReload: Boolean) {
        observable?.subscribe({
            helper.setNextFrom(it.first)
            // A reload replaces the list so stale members go; other pages are appended.
            if (isReload) dataSet.setItems(it.second) else dataSet.appendItems(it.second)
        }, {})?.let { disposables.add(it) }
    }

    override fun isListEmpty(): Boolean = dataSet.size() == 0

    override fun contentItemsCount(): Int = dataSet.size()

    override fun clear() = dataSet.clear()

    override fun onDestroy() {
        disposables.clear()
        helper.destroy()
    }
}
