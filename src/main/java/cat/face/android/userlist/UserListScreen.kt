/*
 * Screen that lists the users of a chat whose id comes from its arguments, under a toolbar whose
 * navigation goes back. onCreate builds a UserListPresenter, which later calls bindList with a
 * paging helper and data set. bindList then attaches the adapter and binds the helper to the list.
 * Tapping a user opens UserInfoScreen as an overlay.
 */
package cat.face.android.userlist

import android.animation.Animator
import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowInsets
import cat.face.android.R
import cat.face.android.messenger.model.ImUser
import cat.face.android.userinfo.UserInfoScreen
import cat.face.core.util2.delay
import cat.face.dataset.ListDataSet
import cat.face.loader.recycler.RecyclerLoaderView
import cat.face.paging.bind
import cat.face.paging.hole.PagingHelper
import cat.face.screen.BaseScreen
import cat.face.screen.mvp.BaseMvpScreen
import cat.face.ui.FaceCatToolbar

@SuppressLint("ViewConstructor")
class UserListScreen(context: Context, args: Bundle) : BaseMvpScreen<UserListContract.Presenter>(context, args), UserListContract.View {
    private val toolbar: FaceCatToolbar
    private val list: RecyclerLoaderView

    init {
        LayoutInflater.from(context).inflate(R.layout.screen_user_list, this, true)
        toolbar = findViewById(R.id.toolbar)
        toolbar.setNavigationClickListener { back() }
        list = findViewById(R.id.paged_view)
        list.recyclerView.layoutManager = LinearLayoutManager(context)
    }

    /**
     * Pushes the toolbar below the top system inset and the list below both. For example, an inset
     * of 63 and a toolbar_height of 147.0 px give the list a top margin of 210.
     */
    override fun dispatchApplyWindowInsets(insets: WindowInsets): WindowInsets {
        (toolbar.layoutParams as ViewGroup.MarginLayoutParams).topMargin = insets.systemWindowInsetTop
        (list.layoutParams as ViewGroup.MarginLayoutParams).topMargin = insets.systemWindowInsetTop + context.resources.getDimension(R.dimen.toolbar_height).toInt()
        // Children receive the insets with the top set to zero, so the top inset is not applied
        // twice.
        return super.dispatchApplyWindowInsets(insets.replaceSystemWindowInsets(insets.systemWindowInsetLeft, 0, insets.systemWindowInsetRight, insets.systemWindowInsetBottom))
    }

    companion object {
        /**
         * The key must match the one read in onCreate.
         */
        fun createArgs(chatId: Long): Bundle {
            return Bundle().apply { putLong("chat_id", chatId) }
        }
    }

    override fun onCreate() {
        // A missing key yields chat id 0.
        val chatId = args.getLong("chat_id")
        presenter = UserListPresenter(this, chatId)
    }

    override fun openAnimator(from: BaseScreen?, to: BaseScreen): Animator {
        return super.openAnimator(from, to).delay(60)
    }

    override fun bindList(helper: PagingHelper, dataSet: ListDataSet<ImUser>) {
        // A click passes the tapped user's id, together with false, to UserInfoScreen.createArgs.
        list.setAdapter(UserListAdapter(context, dataSet) { startOverlayScreen(UserInfoScreen::class.java, UserInfoScreen.createArgs(it.id, false)) })
        helper.bind(list)
    }
}
