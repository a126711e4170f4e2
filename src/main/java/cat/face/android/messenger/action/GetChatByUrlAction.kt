/*
 * Fetches a chat from the server by its URL, stores its data in the messenger state and emits it
 * as an ImChat. The URL is emitted when subscribed, the request is made on the API scheduler, and
 * state changes happen on the state scheduler.
 */
package cat.face.android.messenger.action

import cat.face.android.api.ChatApi
import cat.face.android.api.FaceCatApi
import cat.face.android.messenger.ImState
import cat.face.android.messenger.model.ImChat
import io.reactivex.Observable

class GetChatByUrlAction(private val chatUrl: String) : ImState.ImStateAction<ImChat> {

    override fun action(state: ImState.Modificator, api: FaceCatApi,
                        eventSender: (Any) -> Unit): Observable<ImChat> {
        // The request inside flatMap is subscribed on apiScheduler because of this subscribeOn.
        return Observable.fromCallable { chatUrl }
                .subscribeOn(state.apiScheduler)
                .flatMap { UrlChatLoader(api, state, eventSender).loadChat(it) }
    }

    private inner class UrlChatLoader(val api: FaceCatApi, val state: ImState.Modificator,
                                      val eventSender: (Any) -> Unit) {

        fun loadChat(url: String): Observable<ImChat> {
            // The request reads the outer chatUrl; the url argument holds the same value, since it
            // is emitted from chatUrl.
            return api.request { ChatApi().getChatByUrl(chatUrl) }
                    .observeOn(state.stateScheduler)
                    .doOnNext({
                        // This runs on stateScheduler before the map, so the state holds the chat
                        // before any subscriber gets the ImChat.
                        ActionUtil.setChatData(it, state, isNew = false,
                                needSendEvent = false, eventSender = eventSender)
                    })
                    .map({ ImChat.fromChat(it) })
        }
    }

}
