package cat.face.android.messenger.dataset

import cat.face.android.messenger.model.ImChat
import cat.face.dataset.DataSet
import cat.face.dataset.ListDataSet

/** The current user's chats, the most recently active first. */
class ChatsDataSet : ListDataSet<ImChat>()

/** Replaces the held chat with the same id, or adds it on top; [toTop] moves a held one there. */
fun DataSet<ImChat>.putChat(chat: ImChat, toTop: Boolean) {
    val position = indexOf { it.id == chat.id }
    if (position >= 0 && !toTop) {
        updateItemAt(position, chat)
    } else {
        if (position >= 0) removeItemAt(position)
        prependItem(chat)
    }
}
