/*
 * Declares the MVP pair for the user list: the presenter hands the view a paging helper and user
 * data set.
 */
package cat.face.android.userlist

import cat.face.android.messenger.model.ImUser
import cat.face.dataset.ListDataSet
import cat.face.paging.hole.PagingHelper
import cat.face.screen.mvp.BaseContract

interface UserListContract {
    interface View : BaseContract.View<Presenter> {
        fun bindList(helper: PagingHelper, dataSet: ListDataSet<ImUser>)
    }

    interface Presenter : BaseContract.Presenter
}
