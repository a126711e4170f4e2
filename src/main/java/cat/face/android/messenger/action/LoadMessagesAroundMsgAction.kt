/*
 * Fetches a page of a chat's messages around a given message id and merges it into that chat's
 * stored message set. The request runs on the state's API scheduler, and the merge runs on its
 * state scheduler before the parsed response is passed on.
 */
package cat.face.android.messenger.action

import cat.face.android.api.FaceCatApi
import cat.face.android.api.MessageListApi
import cat.face.android.messenger.ImState
import cat.face.android.messenger.model.MessagesResponse
import io.reactivex.Observable

class LoadMessagesAroundMsgAction(
    private val chatId: Long,

    private val pageSize: Int,
    private val messageId: Long
) : ImState.ImStateAction<MessagesResponse> {
    override fun action(
        state: ImState.Modificator,
        api: FaceCatApi,
        eventSender: (Any) -> Unit
    ): Observable<MessagesResponse> {
        return api.request {
            MessageListApi().messageList(
                chatId,
                false,
                "",
                pageSize,
                false,
                messageId
            )
        }
            .subscribeOn(state.apiScheduler)
            .observeOn(state.stateScheduler)
            .map { apiMessages ->
                val response = MessagesResponse.createFromMessageList(apiMessages)
                // Runs on the state scheduler because of the observeOn above, so prepending the
                // messages and recording the holes happen in one update.
                state.updateMessages(chatId) { dataSet ->
                    dataSet.prependItems(response.messages)
                    dataSet.addHoles(response.holes)
                }
                response
            }
    }
}
