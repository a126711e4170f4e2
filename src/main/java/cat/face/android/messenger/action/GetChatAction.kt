/*
 * Gives a chat from the state when it is held, or else fetches it from the server and stores it
 * without sending an event. The lookup and the store run on stateScheduler, and the fetch runs on
 * apiScheduler.
 */
package cat.face.android.messenger.action

import cat.face.android.api.ChatApi
import cat.face.android.api.FaceCatApi
import cat.face.android.messenger.ImState
import cat.face.android.messenger.model.ImChat
import io.reactivex.Observable

/** The chat as the state holds it; one not held yet is loaded from the server and stored. */
class GetChatAction(private val chatId: Long) : ImState.ImStateAction<ImChat> {

    override fun action(state: ImState.Modificator, api: FaceCatApi, eventSender: ImEventSender): Observable<ImChat> {
        // The chat is wrapped in a list because RxJava's fromCallable fails on a null result. An
        // empty list means the chat is not held.
        return Observable.fromCallable { listOfNotNull(state.getChatById(chatId)) }
            .subscribeOn(state.stateScheduler)
            .flatMap { held ->
                if (held.isNotEmpty()) Observable.just(held[0])
                else api.request { ChatApi().getChatById(chatId) }
                    .subscribeOn(state.apiScheduler)
                    .observeOn(state.stateScheduler)
                    .map { ActionUtil.setChatData(it, state, isNew = true, needSendEvent = false, eventSender = eventSender) }
            }
    }
}
