/*
 * Used after chat creation to pass each new chat, with the state modifier and event sender, to the
 * shared insertion helper.
 */
package cat.face.android.messenger.action

import cat.face.android.messenger.ImState
import cat.face.android.messenger.model.ImChat
import io.reactivex.functions.Consumer

class ChatAddedConsumer(
    private val state: ImState.Modificator,
    private val eventSender: ImEventSender
): Consumer<ImChat> {
    override fun accept(chat: ImChat) {
        ActionUtil.addChatToDataSet(chat, state, eventSender)
    }
}
