/*
 * A RecyclerView holder that wraps a BigChatView for feed chats. It is configured once at
 * construction and rebound per item through bind. A click reports whichever chat the view
 * currently shows.
 */
package cat.face.android.feed

import android.content.Context
import android.support.v7.widget.RecyclerView

import cat.face.android.messenger.model.ImChat
import cat.face.android.view.BigChatView
import cat.face.core.util2.setOnTimeoutClickListener
import cat.face.ui.DimenUtils

class FeedHolder(
    context: Context,
    onChatClick: (ImChat) -> Unit
) : RecyclerView.ViewHolder(BigChatView(context)) {

    private val feedView = itemView as BigChatView

    init {
        feedView.setShowReasonVisible(true)
        feedView.setCornersRadius(DimenUtils.dpToPx(16))

        itemView.setOnTimeoutClickListener {
            // A click before any chat is bound does nothing.
            feedView.chat?.run {
                onChatClick(this)
            }
        }
    }

    fun bind(chat: ImChat) {
        feedView.bind(chat)
    }
}
