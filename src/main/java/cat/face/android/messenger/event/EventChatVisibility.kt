package cat.face.android.messenger.event

import cat.face.android.messenger.model.ImChat

/** A chat was hidden from (or shown again in) the lists. */
internal class EventChatVisibility(private val chat: ImChat, private val hidden: Boolean) {
    fun chat(): ImChat = chat
    fun isHidden(): Boolean = hidden
}
