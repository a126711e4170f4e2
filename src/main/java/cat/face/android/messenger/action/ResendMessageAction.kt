/*
 * Resends an existing local message by passing it, keyed by its msgId, to the send inherited from
 * BaseSendMessageAction, with true as the second argument.
 */
package cat.face.android.messenger.action

import cat.face.android.api.FaceCatApi
import cat.face.android.messenger.ImState
import cat.face.android.messenger.model.ImMessage
import io.reactivex.Observable

class ResendMessageAction(chatId: Long, private val localMessage: ImMessage)
    : BaseSendMessageAction(chatId, localMessage.msgId) {

    override fun action(state: ImState.Modificator,
                        api: FaceCatApi, eventSender: (Any) -> Unit): Observable<ImMessage> {
        return send(Observable.just(localMessage), true, state, api, eventSender)
    }
}
