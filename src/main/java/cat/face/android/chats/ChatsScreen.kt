package cat.face.android.chats

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import cat.face.android.R
import cat.face.android.chatinfo.ChatInfoScreen
import cat.face.android.main.MainView
import cat.face.android.messages.MessagesScreen
import cat.face.android.messenger.dataset.ChatsDataSet
import cat.face.android.messenger.model.ImChat
import cat.face.android.userinfo.UserInfoScreen
import cat.face.loader.recycler.RecyclerLoaderView
import cat.face.paging.bind
import cat.face.paging.hole.PagingHelper
import cat.face.screen.mvp.BaseMvpScreen

@SuppressLint("ViewConstructor")
class ChatsScreen(
        context: Context,
        args: Bundle

) : BaseMvpScreen<ChatsContract.Presenter>(context, args), ChatsContract.View {

    private val recycler: RecyclerLoaderView

    init {
        LayoutInflater.from(context)
                .inflate(R.layout.screen_chats, this, true)
        recycler = findViewById(R.id.paged_view)
        recycler.recyclerView.layoutManager = LinearLayoutManager(context)
        recycler.recyclerView.itemAnimator = null

        presenter = ChatsPresenter(this)
    }

    override fun bindList(helper: PagingHelper, dataSet: ChatsDataSet) {

        val adapter = ChatsAdapter(context(),
                dataSet,
                { chat -> openChat(chat) },
                { chat -> openChatInfo(chat) })

        recycler.adapter = adapter

        helper.bind(recycler)

    }

    fun openChat(chat: ImChat) {
        startScreen(MessagesScreen::class.java, MessagesScreen.createArgs(chat, (chat.messageCount() ?: 0L) < 5))
    }

    override fun scrollToTop(force: Boolean) {
        val layoutManager = recycler.recyclerView.layoutManager as LinearLayoutManager

        val isNearTop = layoutManager.findFirstVisibleItemPosition() < 10

        if (force || isNearTop) {
            recycler.recyclerView.stopScroll()
            when {
                isNearTop -> recycler.smoothScrollTo(0)
                else -> layoutManager.scrollToPositionWithOffset(0, 0)
            }
        }
    }

    override fun setUnreadCount(count: Int) {
        val p = parent?.parent
        if (p != null && p is MainView) {
            p.setUnreadIndicatorVisible(count > 0)
        }
    }

    fun openChatInfo(chat: ImChat) {
        when {
            chat.isGroup -> {
                startOverlayScreen(ChatInfoScreen::class.java, ChatInfoScreen.createArgs(chat, true))
            }
            else -> {
                startOverlayScreen(UserInfoScreen::class.java, UserInfoScreen.createArgs(chat.userId()!!, true))
            }
        }
    }

}
