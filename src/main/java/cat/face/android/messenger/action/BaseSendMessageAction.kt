/*
 * Sends a user message for one chat, keyed by randomId, and swaps the copy shown in the chat's
 * messages for the server's version. The message Observable comes from a subclass. Each step that
 * touches state runs on stateScheduler, and only the network call runs on apiScheduler. On success
 * the sent message replaces the pending one. On failure the pending one is replaced by a failed
 * copy, and the error is passed on to the subscriber.
 */
package cat.face.android.messenger.action

import cat.face.android.api.ChatApi
import cat.face.android.api.FaceCatApi
import cat.face.android.messenger.ImState
import cat.face.android.messenger.ImUnreadAction
import cat.face.android.messenger.event.EventMessagesUpdated
import cat.face.android.messenger.model.ImMessage
import cat.face.android.model.MessageInput
import cat.face.dataset.DataSet
import io.reactivex.Observable

/**
 * Sends a message that is already shown as pending (keyed by [randomId]). The server's answer
 * takes its place; on a failure the message stays, marked failed, and the error goes on.
 */
abstract class BaseSendMessageAction(val chatId: Long, val randomId: Long) : ImState.ImStateAction<ImMessage> {

    /**
     * Sends what [message] emits. [isLocal]: the message is the user's own, so the chat's read mark
     * moves to it once sent.
     */
    protected fun send(message: Observable<ImMessage>, isLocal: Boolean, state: ImState.Modificator,
                       api: FaceCatApi, eventSender: ImEventSender): Observable<ImMessage> {
        // A failed message given here, as on a resend, is first swapped for a sending copy, so the
        // list no longer shows it as failed while it is posted.
        return message
            .observeOn(state.stateScheduler)
            .map { if (it.isFailed()) replace(it, it.toSending(), state, eventSender) else it }
            .flatMap { pending ->
                Observable.fromCallable { ImMessage.fromApiMessage(post(pending, api)) }
                    .subscribeOn(state.apiScheduler)
                    .observeOn(state.stateScheduler)
                    .map { sent ->
                        if (isLocal) {
                            // Sets the sent message as the chat's last message and moves the read
                            // mark to its server id. The unread count stays unchanged and the chat
                            // is not moved to the top.
                            ActionUtil.updateChat(chatId, sent, sent.msgId, ImUnreadAction.NONE, false, true,
                                                  ActionUtil.ChatUpdateOptions.defaults(), state, eventSender)
                        }
                        // Removes the entry by the pending message's msgId and appends the sent
                        // one, which may carry a different msgId.
                        replace(pending, sent, state, eventSender)
                    }
                    .onErrorResumeNext { error: Throwable ->
                        replace(pending, pending.toFailed(), state, eventSender)
                        // The state already shows the failure, but the subscriber still gets the
                        // error.
                        Observable.error(error)
                    }
            }
    }

    /**
     * A message without a photo file takes the text path. A missing cat or reply is sent as 0.
     */
    private fun post(message: ImMessage, api: FaceCatApi) = message.photo?.file.let { file ->
        val cat = message.cat?.id ?: 0
        val replyId = message.reply?.msgId ?: 0
        if (file != null) {
            api.sendPhotoToChat(file, chatId, replyId, cat, randomId)
        } else {
            // Blocking, which is fine here because fromCallable runs it on apiScheduler.
            api.requestSync {
                ChatApi().sendMessage(chatId, MessageInput(randomId, message.text, message.sticker?.id, cat, replyId))
            }
        }
    }

    /**
     * The same swap runs on the state's data set and, through EventMessagesUpdated, on the
     * screens' lists. Both end with the new message in place of the old.
     */
    private fun replace(old: ImMessage, new: ImMessage, state: ImState.Modificator, eventSender: ImEventSender): ImMessage {
        val swap = { dataSet: DataSet<ImMessage> ->
            dataSet.removeItem { it.msgId == old.msgId }
            dataSet.appendItem(new)
        }
        state.updateMessages(chatId) { swap(it) }
        eventSender(EventMessagesUpdated(chatId, swap))
        return new
    }
}
