package cat.face.android.messenger.dataset

/** What the message list's decoration asks about the message at a position. */
interface MessagesSetInfoProvider {
    fun hasUnreadDivider(position: Int): Boolean
    fun isBunchStart(position: Int): Boolean
    fun isBunchEnd(position: Int): Boolean
}
