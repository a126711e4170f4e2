package cat.face.android.messenger.action

import cat.face.android.messenger.event.EventChatAdded
import cat.face.android.messenger.model.ImChat
import io.reactivex.functions.Consumer

/**
 * Sends a chat-added event for each chat it receives, and the event carries no chat data.
 */
class ChatAddedEventSender(private val eventSender: ImEventSender): Consumer<ImChat> {
    override fun accept(chat: ImChat) {
        eventSender(EventChatAdded())
    }
}
