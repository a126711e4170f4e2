package cat.face.android.chats

import cat.face.android.messenger.dataset.ChatsDataSet
import cat.face.paging.hole.PagingHelper
import cat.face.screen.mvp.BaseContract

interface ChatsContract {

    interface Presenter : BaseContract.Presenter

    interface View : BaseContract.View<Presenter> {
        fun bindList(helper: PagingHelper, dataSet: ChatsDataSet)

        fun scrollToTop(force: Boolean)

        fun setUnreadCount(count: Int)
    }

}
