package cat.face.android.chats

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.FrameLayout
import cat.face.android.messenger.model.ImChat
import cat.face.core.util2.setOnTimeoutClickListener

class ChatHolder(
        val context: Context,
        parent: ViewGroup,
        val onClick: (ImChat) -> Unit,
        val onLongClick: (ImChat) -> Unit
) : RecyclerView.ViewHolder(ChatView(context)) {

    init {
        itemView.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        itemView.setOnTimeoutClickListener {
            (itemView as ChatView).chat?.let { onClick.invoke(it) }
        }

        itemView.setOnLongClickListener {
            (itemView as ChatView).chat?.let { onLongClick.invoke(it) }
            true
        }

    }

    fun bind(c: ImChat) {
        (itemView as ChatView).chat = c
    }
}
