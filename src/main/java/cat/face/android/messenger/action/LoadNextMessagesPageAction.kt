/*
 * Loads the next page of one chat's messages from the cursor held by a hole, if any, and merges
 * the result into state. The request runs on the api scheduler. MessagesResponseMapper then runs
 * on the state scheduler: it converts the MessageList, adds its messages to the chat's data set,
 * and replaces the loaded hole with the holes the response reports.
 */
package cat.face.android.messenger.action

import cat.face.android.api.FaceCatApi
import cat.face.android.api.MessageListApi
import cat.face.android.messenger.ImState
import cat.face.android.messenger.model.ImHole
import cat.face.android.messenger.model.MessagesResponse
import cat.face.android.model.MessageList
import io.reactivex.Observable
import io.reactivex.functions.Function

class LoadNextMessagesPageAction(
        private val chatId: Long,
        private val pageSize: Int,
        private val hole: ImHole?,
        private val reverseIfNull: Boolean
) : ImState.ImStateAction<MessagesResponse> {
    override fun action(state: ImState.Modificator, api: FaceCatApi, eventSender: (Any) -> Unit): Observable<MessagesResponse> {
        // A null hole gives a null cursor, so no request is made in that case.
        return Observable.fromCallable { arrayOf<String?>(hole?.nextFrom) }
                .flatMap { wrappedNextFrom ->
                    // No cursor means there is no further page: emit an empty response
                    if (wrappedNextFrom[0] == null) Observable.just(MessagesResponse(arrayListOf(), hashMapOf()))
                    else nextPageObservable(wrappedNextFrom[0]!!, state, api)
                }
    }


    private fun nextPageObservable(nextFrom: String,
                                   state: ImState.Modificator, api: FaceCatApi)
            : Observable<MessagesResponse> {
        return api.request {
            // Direction is taken from the hole and falls back to reverseIfNull.
            MessageListApi().messageList(chatId, false,
                    nextFrom, pageSize, hole?.reverse ?: reverseIfNull, 0)
        }.subscribeOn(state.apiScheduler).observeOn(state.stateScheduler).map(MessagesResponseMapper(state))
    }

    /**
     * It is an inner class so it can read chatId and hole from the enclosing action.
     */
    private inner class MessagesResponseMapper(private val state: ImState.Modificator) : Function<MessageList, MessagesResponse> {
        override fun apply(apiMessages: MessageList): MessagesResponse {
            val messagesResponse = MessagesResponse.createFromMessageList(apiMessages)
            // Loaded messages are added to the chat's data set before replaceHole receives the
            // loaded hole and the holes reported by the response.
            state.updateMessages(chatId) { dataSet ->
                dataSet.addMessages(messagesResponse.messages)
                dataSet.replaceHole(hole, messagesResponse.holes)
            }
            // The subscriber receives the same response that was converted before the state
            // update.
            return messagesResponse
        }
    }
}
