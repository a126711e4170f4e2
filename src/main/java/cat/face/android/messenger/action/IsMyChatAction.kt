/*
 * Emits one Boolean, the result of state.isMyChat for the given chat id, read on the state
 * scheduler when subscribed.
 */
package cat.face.android.messenger.action

import cat.face.android.api.FaceCatApi
import cat.face.android.messenger.ImState
import io.reactivex.Observable

class IsMyChatAction(val chatId: Long) : ImState.ImStateAction<Boolean> {
    override fun action(state: ImState.Modificator, api: FaceCatApi,
                        eventSender: (Any) -> Unit): Observable<Boolean> {
        // Evaluated lazily at subscription, on stateScheduler.
        return Observable.fromCallable { state.isMyChat(chatId) }
                .subscribeOn(state.stateScheduler)
    }
}
