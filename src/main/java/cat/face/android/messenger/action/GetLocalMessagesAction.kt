package cat.face.android.messenger.action

import cat.face.android.api.FaceCatApi
import cat.face.android.messenger.ImState
import cat.face.android.messenger.model.MessagesResponse
import io.reactivex.Observable

/**
 * Answers only from messages already held in state for chatId; no request is made.
 */
class GetLocalMessagesAction(private val chatId: Long) : ImState.ImStateAction<MessagesResponse> {

    override fun action(state: ImState.Modificator, api: FaceCatApi,
                        eventSender: (Any) -> Unit): Observable<MessagesResponse> {
        return Observable.fromCallable({
            // Read at subscription time on the state scheduler, so the data reflects state when
            // subscribed, not when the action was built.
            val dataSet = state.getMessagesCopy(chatId)
            return@fromCallable MessagesResponse(dataSet.messages, dataSet.holes,
                    dataSet.headLoaded, dataSet.tailLoaded)
        })
                .subscribeOn(state.stateScheduler)
    }
}
