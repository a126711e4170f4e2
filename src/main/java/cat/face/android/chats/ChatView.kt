/*
 * Inflates the row layout into itself and binds whatever chat is assigned to it. The avatar
 * prefers the chat's own picture, then the other user's, and clears when there is neither. The
 * unread badge hides at zero.
 */
package cat.face.android.chats

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import cat.face.android.R
import cat.face.android.messages.cells.ReplyDrawable
import cat.face.android.messenger.model.ImChat
import cat.face.android.util.avatar
import cat.face.core.util.DimensUtil
import cat.face.imageloader.ImageSize
import cat.face.imageloader.SimpleFrescoView

/**
 * A row of the chats list: the chat's picture (or the other member's avatar), its title, the last
 * message and the count of unread messages.
 */
class ChatView(context: Context) : FrameLayout(context) {

    private val avatar: SimpleFrescoView
    private val title: TextView
    private val message: TextView
    private val unread: TextView

    var chat: ImChat? = null
        set(value) {
            // Assigning null keeps the fields from the previous chat on screen; only a non-null
            // chat is bound.
            field = value
            value?.let { bind(it) }
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_chat, this, true)
        setBackgroundResource(R.drawable.white_ripple_bounded)
        avatar = findViewById(R.id.iv_chat_avatar)
        // 28dp is half of the 56dp size the avatar is loaded at.
        avatar.setCornersRadius(DimensUtil.dp(28))
        title = findViewById(R.id.tv_chat_title)
        message = findViewById(R.id.tv_chat_message)
        unread = findViewById(R.id.tv_chat_unread)
    }

    private fun bind(chat: ImChat) {
        title.text = chat.title
        message.text = chat.lastMessage?.let { ReplyDrawable.messageToText(context, it) }
        // The count text is set even while the badge is hidden, so the badge shows the right
        // number when it appears.
        unread.visibility = if (chat.unread > 0) View.VISIBLE else View.GONE
        unread.text = chat.unread.toString()
        // The chat's avatarUrl wins. Without it, the user's 56dp avatar is used, and with neither
        // the view is cleared.
        val uri = chat.avatarUrl?.let { Uri.parse(it) } ?: chat.user?.avatar(ImageSize.SIZE_56DP)
        if (uri != null) avatar.load(uri, ImageSize.SIZE_56DP) else avatar.clear()
    }
}
