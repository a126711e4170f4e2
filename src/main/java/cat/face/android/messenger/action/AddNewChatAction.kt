/*
 * Turns an already known chat into an observable that converts it against stored state and then
 * inserts it into the chat set.
 */
package cat.face.android.messenger.action

import cat.face.android.api.FaceCatApi
import cat.face.android.messenger.ImState
import cat.face.android.messenger.model.ImChat
import cat.face.android.model.Chat
import io.reactivex.Observable

class AddNewChatAction(
    val chat: Chat
) : ImState.ImStateAction<ImChat> {

    override fun action(
        state: ImState.Modificator,
        api: FaceCatApi,
        eventSender: ImEventSender
    ): Observable<ImChat> {
        // Because fromCallable waits for subscription, subscribeOn moves the mapping and insertion
        // onto the state scheduler.
        return Observable.fromCallable { chat }
            .subscribeOn(state.stateScheduler)
            .map(AddNewChatMapper(state))
            .doOnNext(AddNewChatAcceptor(state, eventSender))
    }
}
