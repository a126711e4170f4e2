/*
 * Creates a chat on the server and adds it locally. The request and the conversion run on the api
 * scheduler. Insertion and the chat-added event follow on the state scheduler.
 */
package cat.face.android.messenger.action

import cat.face.android.api.FaceCatApi
import cat.face.android.messenger.ImState
import cat.face.android.messenger.model.ImChat
import cat.face.android.model.ChatInput
import io.reactivex.Observable

class CreateChatAction(
    val chatInput: ChatInput
) : ImState.ImStateAction<ImChat> {

    override fun action(
        state: ImState.Modificator,
        api: FaceCatApi,
        eventSender: ImEventSender
    ): Observable<ImChat> {
        return Observable.fromCallable { chatInput }
            .subscribeOn(state.apiScheduler)
            .map(ChatInputMapper(this, api))
            .map(ImChatMapper)
            .observeOn(state.stateScheduler)
            .doOnNext(ChatAddedConsumer(state, eventSender))
            .doOnNext(ChatAddedEventSender(eventSender))
    }
}
