/*
 * Loads the next page of chats from the cursor kept in the state and merges it into the state. The
 * cursor is read inside fromCallable, so it is taken at subscription time, not when the action is
 * built. The request runs on the API scheduler and every state change after it on the state
 * scheduler. The emitted Triple holds the new cursor, the converted chats and the unread count.
 */
package cat.face.android.messenger.action

import cat.face.android.api.ChatApi
import cat.face.android.api.FaceCatApi
import cat.face.android.messenger.ImState
import cat.face.android.messenger.ImUtil
import cat.face.android.messenger.model.ImChat
import io.reactivex.Observable

class LoadNextChatsPageAction(
    private val pageSize: Int
) : ImState.ImStateAction<Triple<String?, ArrayList<ImChat>, Int?>> {
    override fun action(
        state: ImState.Modificator,
        api: FaceCatApi,
        eventSender: (Any) -> Unit
    ): Observable<Triple<String?, ArrayList<ImChat>, Int?>> {
        return Observable.fromCallable { arrayOf(state.getChatsNextFrom()) }
            .flatMap { inStateData ->
                val nextFrom = inStateData[0]
                // With no stored cursor, no request is made, the state is not changed, and a
                // Triple with a null cursor, an empty list and a null count is emitted.
                if (nextFrom == null)
                    Observable.just(Triple(null, ArrayList<ImChat>(), null))
                else
                    api.request { ChatApi().getChats(nextFrom, pageSize) }
                        .subscribeOn(state.apiScheduler)
                        .observeOn(state.stateScheduler)
                        .map { resp ->
                            state.setChatsNextFrom(resp.next_from)
                            val newChats = ImUtil.apiChatsToLocal(resp.items)
                            for (chat in newChats)
                                state.setChatById(chat.id, chat)
                            state.updateChats { it.appendItems(newChats) }
                            resp.items.forEach { apiChat ->
                                ActionUtil.setChatData(
                                    apiChat,
                                    state,
                                    isNew = false,
                                    needSendEvent = true,
                                    eventSender
                                )
                            }
                            state.setTotalUnreadCount(resp.unread, true)
                            Triple(resp.next_from, newChats, resp.unread)
                        }
            }
    }
}
