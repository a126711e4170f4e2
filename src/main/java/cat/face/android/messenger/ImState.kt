/*
 * The messenger's in-memory state behind a single Modificator. It holds chats by id, the user's
 * chat list, each chat's messages data set, the next-page cursor of the chat list and the total
 * unread count. submitAction passes the modificator, the api and the event sender to an action.
 * The action picks its own threads, so every read and write is expected to run on stateScheduler.
 * Changes to the chat list and to the total unread count are also sent as events, so that screen
 * lists can apply the same change.
 */
package cat.face.android.messenger

import cat.face.android.api.FaceCatApi
import cat.face.android.messenger.action.ImEventSender
import cat.face.android.messenger.dataset.ChatsDataSet
import cat.face.android.messenger.dataset.MessagesDataSet
import cat.face.android.messenger.event.EventChatsUpdated
import cat.face.android.messenger.event.EventSetIconBadge
import cat.face.android.messenger.model.ImChat
import cat.face.android.messenger.model.ImHole
import cat.face.android.messenger.model.ImMessage
import cat.face.dataset.DataSet
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors

/**
 * The messenger's state: chats by id, the current user's chats, each chat's messages and the
 * total of unread messages. Actions read and change it only on [Modificator.stateScheduler], a
 * single thread, and call the server on [Modificator.apiScheduler].
 */
class ImState(private val api: FaceCatApi, private val eventSender: ImEventSender) {

    /**
     * The returned Observable does the work; nothing runs until it is subscribed.
     */
    interface ImStateAction<T> {
        fun action(state: Modificator, api: FaceCatApi, eventSender: ImEventSender): Observable<T>
    }

    private val modificator = Modificator()

    /**
     * Calls the action at once on the caller's thread; only the Observable it returns moves the
     * work to the schedulers.
     */
    fun <T> submitAction(action: ImStateAction<T>): Observable<T> = action.action(modificator, api, eventSender)

    /**
     * A snapshot that can be used off the state thread. headLoaded is filled from isBottomLoaded
     * and tailLoaded from isTopLoaded.
     */
    class MessagesCopy(val messages: ArrayList<ImMessage>, val holes: Map<Long, ImHole>,
                       val headLoaded: Boolean?, val tailLoaded: Boolean?)

    inner class Modificator {
        // One thread per ImState. It serializes access to the HashMaps and fields below, which
        // have no locking of their own.
        val stateScheduler: Scheduler = Schedulers.from(Executors.newSingleThreadExecutor())
        val apiScheduler: Scheduler = Schedulers.io()
        val parentState: ImState get() = this@ImState

        private val chats = HashMap<Long, ImChat>()
        // The user's chats only, while chats also holds chats the user merely looked at.
        private val myChats = ChatsDataSet()
        private val messages = HashMap<Long, MessagesDataSet>()
        // "" asks for the first page; null: all pages are loaded
        private var chatsNextFrom: String? = ""
        private var totalUnread = 0

        fun getChatById(chatId: Long): ImChat? = chats[chatId]

        fun setChatById(chatId: Long, chat: ImChat) {
            chats[chatId] = chat
        }

        fun getChatsNextFrom(): String? = chatsNextFrom

        fun setChatsNextFrom(nextFrom: String?) {
            chatsNextFrom = nextFrom
        }

        fun getTotalUnreadCount(): Int = totalUnread

        fun setTotalUnreadCount(unread: Int, sendEvent: Boolean) {
            totalUnread = unread
            if (sendEvent) eventSender(EventSetIconBadge(unread))
        }

        // Also true for a held chat that has a read mark, even when it is not in myChats.
        fun isMyChat(chatId: Long): Boolean =
            myChats.indexOf { it.id == chatId } >= 0 || chats[chatId]?.lastReadMessageId != null

        /** Changes the current user's chats, and the lists that follow them through EventChatsUpdated. */
        fun updateChats(moveChatToTop: Boolean = false, update: (DataSet<ImChat>) -> Unit) {
            // The same lambda is applied here first and then sent in EventChatsUpdated to be run
            // again on the screens' lists. It must therefore depend only on the DataSet it is
            // given.
            update(myChats)
            eventSender(EventChatsUpdated(update, moveChatToTop))
        }

        fun updateMessages(chatId: Long, update: (MessagesDataSet) -> Unit) {
            // A chat's data set is created empty on its first update.
            update(messages.getOrPut(chatId) { MessagesDataSet() })
        }

        fun getMessagesCopy(chatId: Long): MessagesCopy {
            // An unknown chat gives an empty copy without storing a data set.
            val dataSet = messages[chatId] ?: MessagesDataSet()
            // The list and the hole map are both copied, so later state changes do not reach the
            // snapshot.
            return MessagesCopy(dataSet.copy(), HashMap(dataSet.holes), dataSet.isBottomLoaded(), dataSet.isTopLoaded())
        }
    }
}
