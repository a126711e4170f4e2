/*
 * Shows a feed in a paged recycler with a floating button that opens a new-chat screen for a
 * result. The presenter is built at the end of construction. It then fills the list through
 * bindList, handing over the paging helper, the data set and the row callbacks; tapping a chat row
 * opens its messages screen. When a new chat returns, the list is forced to the top before the
 * chat goes to the presenter. The button hides while scrolling down and reappears on scrolling up.
 */
package cat.face.android.feed

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cat.face.android.R
import cat.face.android.messages.MessagesScreen
import cat.face.android.messenger.model.ImChat
import cat.face.android.newchat.NewChatScreen
import cat.face.android.view.FCFab
import cat.face.core.util2.setOnTimeoutClickListener
import cat.face.core.util2.toActivitySafe
import cat.face.dataset.ListDataSet
import cat.face.loader.recycler.RecyclerLoaderView
import cat.face.paging.bind
import cat.face.paging.hole.PagingHelper
import cat.face.paging.preload.RecyclerViewScrollDetector
import cat.face.screen.mvp.BaseMvpScreen
import cat.face.ui.DimenUtils
import com.tbruyelle.rxpermissions2.RxPermissions

@SuppressLint("ViewConstructor")
class FeedScreen(context: Context, args: Bundle) : BaseMvpScreen<FeedContract.Presenter>(
    context,
    args
), FeedContract.View {

    private val recycler: RecyclerLoaderView
    private val fab: FCFab

    init {
        LayoutInflater.from(context).inflate(R.layout.screen_around, this, true)
        recycler = findViewById(R.id.paged_view)
        fab = findViewById(R.id.fab)

        recycler.recyclerView.layoutManager = LinearLayoutManager(context)
        // Gives each item 20 dp of space on its left, right and bottom sides (see
        // ListSpaceItemDecoration).
        recycler.setItemDecoration(
            ListSpaceItemDecoration(
                DimenUtils.dpToPx(20)
            )
        )
        fab.setOnTimeoutClickListener { startScreenForResult(REQUEST_CODE, NewChatScreen::class.java) }
        recycler.addScrollListener(object : RecyclerViewScrollDetector() {
            override fun onScrollDown() {
                fab.hide()
            }

            override fun onScrollUp() {
                fab.show()
            }
        })

        // Construction needs a context that resolves to a FragmentActivity: the !! throws if no
        // activity is found, and the cast throws for any other activity type.
        val activity = context.toActivitySafe()!! as FragmentActivity
        val rxPermissions = RxPermissions(activity)
        // Built last, so the recycler and button are already set up before the presenter exists.
        presenter = FeedPresenter(this, rxPermissions)
    }

    override fun onResult(requestCode: Int, result: Any) {
        when (requestCode) {
            // For this request code the result must be an ImChat, or the cast throws. The scroll
            // is forced, so the list returns to the top even from far down.
            REQUEST_CODE -> {
                scrollToTop(true)
                presenter?.addNewChat(result as ImChat)
            }
        }
    }


    fun openChat(chat: ImChat) {
        startScreen(
            MessagesScreen::class.java,
            MessagesScreen.createArgs(chat, false, true)
        )
    }

    /**
     * Called by the presenter; only the chat click is handled here, and every other callback goes
     * to the adapter unchanged.
     */
    override fun bindList(
        helper: PagingHelper,
        dataSet: ListDataSet<FeedItem>,
        onContactsPermissionClick: () -> Unit,
        onLocationPermissionClick: () -> Unit,
        onLocationEnableClick: () -> Unit,
        onFBLoginClick: () -> Unit,
        onFBSkipClick: () -> Unit,
        onVKLoginClick: () -> Unit,
        onVKSkipClick: () -> Unit
    ) {
        recycler.setAdapter(
            FeedAdapter(
                dataSet,
                { chat ->
                    openChat(chat)
                },
                onContactsPermissionClick,
                onLocationPermissionClick,
                onLocationEnableClick,
                onFBLoginClick,
                onFBSkipClick,
                onVKLoginClick,
                onVKSkipClick
            )
        )


        helper.bind(recycler)

    }

    override fun scrollToTop(force: Boolean) {
        val rv = recycler.recyclerView
        val lm = rv.layoutManager as LinearLayoutManager
        // Near the top: smooth scroll; otherwise jump straight to the first item
        val atTop = lm.findFirstVisibleItemPosition() < 10
        if (force || atTop) {
            rv.stopScroll()
            if (atTop) {
                recycler.smoothScrollTo(0)
            } else {
                lm.scrollToPositionWithOffset(0, 0)
            }
        }
    }

    override fun showSnackbar(text: String) {
        // With no parent the view is not attached, so no snackbar is shown.
        val parent = parent ?: return
        Snackbar.make(parent as ViewGroup, text, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * No top offset is set, so vertical space appears only between items and below the last one.
     */
    class ListSpaceItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View?,
            parent: RecyclerView, state: RecyclerView.State?
        ) {
            parent.getChildAdapterPosition(view)
            outRect.left = space
            outRect.right = space
            outRect.bottom = space
        }
    }

    companion object {
        /**
         * Matched in onResult to recognise the result from NewChatScreen.
         */
        private val REQUEST_CODE = 1
    }
}
