/*
 * Adds one received message to a chat. It first submits a GetChatAction for the chat's id to the
 * parent state. On each emission it records the message on the state scheduler, with the unread
 * count incremented, and delivers the result on the main thread.
 */
package cat.face.android.messenger.action

import cat.face.android.api.FaceCatApi
import cat.face.android.messenger.ImState
import cat.face.android.messenger.ImUnreadAction
import cat.face.android.messenger.model.ImMessage
import cat.face.android.model.Chat
import cat.face.android.model.Message
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class AddNewMessage(
    val chat: Chat,
    val message: Message
) : ImState.ImStateAction<ImMessage> {

    override fun action(
        state: ImState.Modificator,
        api: FaceCatApi,
        eventSender: ImEventSender
    ): Observable<ImMessage> {
        // The map below waits for this action to emit but does not use the value it emits.
        return state.parentState.submitAction(GetChatAction(chat.chat_id))
            .observeOn(state.stateScheduler)
            .map {
                ActionUtil.addMessage(
                    chat.chat_id,
                    ImMessage.fromApiMessage(message),
                    false,
                    ImUnreadAction.INCREMENT,
                    state,
                    eventSender
                )
            }
            .observeOn(AndroidSchedulers.mainThread())
    }
}
