package cat.face.android.messenger.model

/** A page of the feed; askFacebook/askVk: the server asks to import contacts from there. */
class FeedResponse(
    private val nextFrom: String?,
    private val chats: ArrayList<ImChat>,
    private val askFacebook: Boolean,
    private val askVk: Boolean
) {
    fun nextFrom(): String? = nextFrom
    fun chats(): List<ImChat> = chats
    fun askFacebook(): Boolean = askFacebook
    fun askVK(): Boolean = askVk
}
