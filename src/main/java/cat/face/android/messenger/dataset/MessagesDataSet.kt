package cat.face.android.messenger.dataset

import cat.face.android.messenger.model.ImHole
import cat.face.android.messenger.model.ImMessage
import cat.face.dataset.BaseListDataSet
import cat.face.dataset.SortedUniqueListDataSet

/**
 * A chat's loaded messages, oldest first, and the holes between them, keyed by the id of the
 * message they border (see ImHole). A page of messages from the server has no gaps inside, so
 * adding one closes the holes within its range; its own holes count only on messages it brought
 * new, and where it met messages already held their holes stand: loaded pages merge.
 */
class MessagesDataSet : SortedUniqueListDataSet<ImMessage>(ImMessage::class.java), MessagesSetInfoProvider {

    var lastReadMessageId = 0L
    var unreadMessageId = 0L
    var readMarkId = 0L

    private val holeMap = HashMap<Long, ImHole>()
    val holes: Map<Long, ImHole> get() = holeMap

    private var reachedTop = false
    private var reachedBottom = false

    // The ids the last page brought in and its range, until its holes are added
    private var added: Set<Long> = emptySet()
    private var addedRange: LongRange = LongRange.EMPTY

    override fun compareItems(o1: ImMessage, o2: ImMessage): Int =
        compareValuesBy(o1, o2, { it.timestamp }, { it.msgId })

    override fun areItemsTheSame(item1: ImMessage, item2: ImMessage): Boolean = item1.msgId == item2.msgId

    override fun areContentsTheSame(oldItem: ImMessage, newItem: ImMessage): Boolean =
        oldItem == newItem && oldItem.text == newItem.text

    fun setOnChangedListener(listener: () -> Unit) = registerObserver(object : BaseListDataSet.Observer {
        override fun onChanged() = listener()
        override fun onItemRangeInserted(position: Int, count: Int) = listener()
        override fun onItemRangeChanged(position: Int, count: Int) = listener()
        override fun onItemRangeRemoved(position: Int, count: Int) = listener()
        override fun onItemMoved(fromPosition: Int, toPosition: Int) = listener()
    })

    fun itemCount(): Int = size()

    fun messageAt(position: Int): ImMessage? = getItemAt(position)

    fun holeAt(position: Int): ImHole? = messageAt(position)?.let { holeMap[it.msgId] }

    fun positionOf(message: ImMessage): Int = indexOf { it.msgId == message.msgId }

    fun isTopLoaded(): Boolean = reachedTop
    fun isBottomLoaded(): Boolean = reachedBottom
    fun setReachedTop(reached: Boolean) { reachedTop = reached }
    fun setReachedBottom(reached: Boolean) { reachedBottom = reached }

    /** Adds a page of messages; addHoles or replaceHole then adds its holes. */
    override fun prependItems(items: List<ImMessage>) {
        val held = HashSet<Long>()
        forEach { held += it.msgId }
        added = items.map { it.msgId }.filter { it !in held }.toSet()
        addedRange = if (items.isEmpty()) LongRange.EMPTY else items.minOf { it.msgId }..items.maxOf { it.msgId }
        super.prependItems(items)
    }

    fun addMessages(messages: List<ImMessage>) = prependItems(messages)

    fun setMessages(messages: List<ImMessage>) {
        holeMap.clear()
        setItems(messages)
        added = messages.map { it.msgId }.toSet()
        addedRange = if (messages.isEmpty()) LongRange.EMPTY else messages.minOf { it.msgId }..messages.maxOf { it.msgId }
    }

    /** Adds the holes of the page just added. */
    fun addHoles(newHoles: Map<Long, ImHole>) {
        if (!addedRange.isEmpty()) {
            for ((id, hole) in holeMap.entries.toList()) {
                if (id in addedRange) {
                    putHole(id, if (id > addedRange.first) null else hole.next, if (id < addedRange.last) null else hole.prev)
                }
            }
        }
        for ((id, hole) in newHoles) {
            if (id in added) putHole(id, hole.next ?: holeMap[id]?.next, hole.prev ?: holeMap[id]?.prev)
        }
        added = emptySet()
        addedRange = LongRange.EMPTY
    }

    /**
     * The page that [hole] asked for was added: the hole is filled, in its direction, and the page's
     * holes are added but on the side where it meets the hole's message. A page with no cursor
     * onwards reached that edge of the chat.
     */
    fun replaceHole(hole: ImHole?, newHoles: Map<Long, ImHole>) {
        var pageHoles = newHoles
        if (hole != null) {
            val older = hole.reverse == false
            holeMap.entries.firstOrNull { if (older) it.value.next == hole.next else it.value.prev == hole.prev }
                ?.let { putHole(it.key, if (older) null else it.value.next, if (older) it.value.prev else null) }
            if (hole.isTail || (older && newHoles.values.none { it.next != null })) reachedTop = true
            if (hole.isHead || (!older && newHoles.values.none { it.prev != null })) reachedBottom = true
            pageHoles = newHoles.mapValues { if (older) ImHole(it.value.next, null) else ImHole(null, it.value.prev) }
        }
        addHoles(pageHoles)
    }

    private fun putHole(id: Long, next: String?, prev: String?) {
        if (next == null && prev == null) holeMap.remove(id) else holeMap[id] = ImHole(next, prev)
    }

    /** Adds one message; gives the number of messages past the read mark. */
    fun addMessage(message: ImMessage): Int {
        appendItem(message)
        return unreadCount()
    }

    /** Moves the read mark to [message] if it is newer; gives the number of messages past it. */
    fun markRead(message: ImMessage?): Int {
        if (message != null && message.msgId > readMarkId) readMarkId = message.msgId
        return unreadCount()
    }

    private fun unreadCount(): Int {
        var count = 0
        forEach { if (it.isOk() && it.msgId > readMarkId) count++ }
        return count
    }

    /** Position of the last message read, or -1. */
    fun lastReadPosition(): Int {
        var position = -1
        for (i in 0 until size()) {
            val message = getItemAt(i)!!
            if (message.isOk() && message.msgId <= lastReadMessageId) position = i
        }
        return position
    }

    fun refreshItem(position: Int) = notifyItemChanged(position)

    fun notifyUsersUpdated() = notifyDataSetChanged()

    override fun clear() {
        super.clear()
        holeMap.clear()
        reachedTop = false
        reachedBottom = false
    }

    // The divider goes above the first message past unreadMessageId
    override fun hasUnreadDivider(position: Int): Boolean {
        val message = messageAt(position) ?: return false
        val previous = messageAt(position - 1)
        return unreadMessageId > 0 && message.isOk() && message.msgId > unreadMessageId &&
            (previous == null || previous.msgId <= unreadMessageId)
    }

    override fun isBunchStart(position: Int): Boolean = author(position) != author(position - 1)

    override fun isBunchEnd(position: Int): Boolean = author(position) != author(position + 1)

    private fun author(position: Int): Any? = messageAt(position)?.let { it.cat?.let { cat -> "cat ${cat.id}" } ?: it.userId }
}
