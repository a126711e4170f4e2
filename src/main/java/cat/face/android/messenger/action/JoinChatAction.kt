/*
 * Fetches a chat by id, stores its data in the messenger state, then adds the resulting ImChat to
 * the chat data set and emits it. The API and state schedulers are applied inside the loader.
 */
package cat.face.android.messenger.action

import cat.face.android.api.ChatApi
import cat.face.android.api.FaceCatApi
import cat.face.android.messenger.ImState
import cat.face.android.messenger.model.ImChat
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class JoinChatAction(val chatId: Long) : ImState.ImStateAction<ImChat> {
    override fun action(state: ImState.Modificator, api: FaceCatApi,
                        eventSender: (Any) -> Unit): Observable<ImChat> {
        return Observable.fromCallable { chatId }
                .flatMap { JoinChatLoader(api, state, eventSender).loadChat(it) }
    }

    private inner class JoinChatLoader(val api: FaceCatApi, val state: ImState.Modificator,
                                       val eventSender: (Any) -> Unit) {

        fun loadChat(id: Long): Observable<ImChat> {
            // Uses the outer chatId, which equals the id argument. The request is subscribed on
            // apiScheduler, because the subscribeOn nearest the source wins over the mainThread
            // one below.
            return api.request { ChatApi().getChatById(chatId) }
                    .subscribeOn(state.apiScheduler)
                    .observeOn(state.stateScheduler)
                    .doOnNext({
                        ActionUtil.setChatData(it, state, isNew = false, needSendEvent = false,
                                eventSender = eventSender)
                    })
                    .map { ImChat.fromChat(it) }
                    .doOnNext({
                        // Runs on stateScheduler after the conversion, so the data set gets the
                        // same chat that was just stored.
                        ActionUtil.addChatToDataSet(it, state, eventSender)
                    })
                    .subscribeOn(AndroidSchedulers.mainThread())
        }
    }

}
