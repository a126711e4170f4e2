/*
 * Passes each chat it receives, with the shared state modifier and event sender, to the common
 * helper that inserts chats into the data set.
 */
package cat.face.android.messenger.action

import cat.face.android.messenger.ImState
import cat.face.android.messenger.model.ImChat
import io.reactivex.functions.Consumer

class AddNewChatAcceptor(
    private val state: ImState.Modificator,
    private val eventSender: ImEventSender
): Consumer<ImChat> {
    override fun accept(chat: ImChat) {
        ActionUtil.addChatToDataSet(chat, state, eventSender)
    }
}
