package cat.face.android.chats

import cat.face.android.FaceCatApp
import cat.face.android.messenger.dataset.ChatsDataSet
import cat.face.android.messenger.event.EventChatsUpdated
import cat.face.android.messenger.event.EventSetIconBadge
import cat.face.android.messenger.model.ImChat
import cat.face.paging.DataDelegate
import cat.face.paging.hole.PagedDataSource
import cat.face.paging.hole.PagingHelper
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

/**
 * The user's chats. The messenger keeps the list and sends each change of it as an event, which
 * this presenter applies to the list on screen; a page load only moves the cursor. The unread
 * total goes to the view with every change of it.
 */
class ChatsPresenter(private val view: ChatsContract.View) : ChatsContract.Presenter,
        PagedDataSource<Triple<String?, ArrayList<ImChat>, Int?>>, DataDelegate {

    private val messenger = FaceCatApp.instance().messenger()
    private val dataSet = ChatsDataSet()
    private val disposables = CompositeDisposable()
    private val helper = PagingHelper(this, this)

    init {
        disposables.add(messenger.eventSource().subscribe {
            when (it) {
                is EventChatsUpdated -> {
                    it.update(dataSet)
                    if (it.moveChatToTop) view.scrollToTop(false)
                }
                is EventSetIconBadge -> view.setUnreadCount(it.count)
            }
        })
        view.bindList(helper, dataSet)
    }

    override fun reload(helper: PagingHelper, pageSize: Int, isPullToRefresh: Boolean) =
            messenger.chatsPage(pageSize, true)

    override fun loadNext(helper: PagingHelper, nextFrom: String?, pageSize: Int) =
            messenger.chatsPage(pageSize, false)

    override fun onNewData(helper: PagingHelper, observable: Observable<Triple<String?, ArrayList<ImChat>, Int?>>?, isReload: Boolean) {
        observable?.subscribe({ helper.setNextFrom(it.first) }, { })?.let { disposables.add(it) }
    }

    override fun isListEmpty() = dataSet.size() == 0

    override fun contentItemsCount() = dataSet.size()

    override fun clear() = dataSet.clear()

    override fun onDestroy() {
        helper.destroy()
        disposables.dispose()
    }
}
