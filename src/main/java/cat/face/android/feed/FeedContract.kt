/*
 * An MVP contract for the feed screen. In one bindList call the presenter gives the view a paging
 * helper, a FeedItem data set and handlers for permission, location and login prompts. The view
 * can show a snackbar and scroll, and the presenter accepts new chats.
 */
package cat.face.android.feed

import cat.face.android.messenger.model.ImChat
import cat.face.dataset.ListDataSet
import cat.face.paging.hole.PagingHelper
import cat.face.screen.mvp.BaseContract

interface FeedContract : BaseContract {
    interface View : BaseContract.View<Presenter> {
        fun bindList(
            helper: PagingHelper,
            dataSet: ListDataSet<FeedItem>,
            onContactsPermissionClick: () -> Unit,
            onLocationPermissionClick: () -> Unit,
            onLocationEnableClick: () -> Unit,
            onFBLoginClick: () -> Unit,
            onFBSkipClick: () -> Unit,
            onVKLoginClick: () -> Unit,
            onVKSkipClick: () -> Unit
        )

        fun showSnackbar(text: String)

        fun scrollToTop(force: Boolean)
    }

    interface Presenter : BaseContract.Presenter {
        fun addNewChat(chat: ImChat)
    }
}
