package cat.face.android.messenger.action

import cat.face.android.messenger.ImState
import cat.face.android.messenger.ImUnreadAction
import cat.face.android.messenger.dataset.putChat
import cat.face.android.messenger.event.EventMessageAdded
import cat.face.android.messenger.event.EventSingleChatUpdated
import cat.face.android.messenger.model.ImChat
import cat.face.android.messenger.model.ImMessage
import cat.face.android.model.Chat

/**
 * What the actions do to the state. Runs on the state scheduler.
 */
object ActionUtil {

    /** Options of updateChat: whether the current user's chats list shows the change. */
    class ChatUpdateOptions(val updateChatsList: Boolean) {
        companion object {
            fun defaults() = ChatUpdateOptions(true)
        }
    }

    fun addChatToDataSet(chat: ImChat, state: ImState.Modificator, eventSender: ImEventSender) {
        state.setChatById(chat.id, chat)
        state.updateChats(true) { it.putChat(chat, true) }
        eventSender(EventSingleChatUpdated(chat))
    }

    /**
     * Stores the chat from the server. A chat [isNew] to the state is taken as it is; otherwise it
     * keeps the last message held when it brings none. [needSendEvent] tells the screens.
     */
    fun setChatData(chat: Chat, state: ImState.Modificator, isNew: Boolean, needSendEvent: Boolean,
                    eventSender: ImEventSender): ImChat {
        val held = if (isNew) null else state.getChatById(chat.chat_id)
        val imChat = ImChat.fromChat(chat, null, held?.lastMessage)
        state.setChatById(imChat.id, imChat)
        if (needSendEvent) eventSender(EventSingleChatUpdated(imChat))
        return imChat
    }

    /**
     * Adds the message to the chat's messages and moves the chat up; [isLocal]: a pending message of
     * the user, which becomes the chat's last one when the server has it.
     */
    fun addMessage(chatId: Long, message: ImMessage, isLocal: Boolean, unread: ImUnreadAction,
                   state: ImState.Modificator, eventSender: ImEventSender): ImMessage {
        state.updateMessages(chatId) { it.addMessage(message) }
        updateChat(chatId, if (isLocal) null else message, null, unread, true, true,
                   ChatUpdateOptions.defaults(), state, eventSender)
        eventSender(EventMessageAdded(chatId, message, unread, state.isMyChat(chatId)))
        return message
    }

    /**
     * Sets the chat's last message and read mark when given, applies [unread] to its count and to
     * the total, and [moveToTop] moves it to the top of the user's chats.
     */
    fun updateChat(chatId: Long, lastMessage: ImMessage?, lastReadMsgId: Long?, unread: ImUnreadAction,
                   moveToTop: Boolean, needSendEvent: Boolean, options: ChatUpdateOptions,
                   state: ImState.Modificator, eventSender: ImEventSender) {
        val chat = state.getChatById(chatId) ?: return
        val count = when (unread) {
            ImUnreadAction.INCREMENT -> chat.unread + 1
            ImUnreadAction.CLEAR -> 0
            ImUnreadAction.NONE -> chat.unread
        }
        val updated = chat.update(
            lastMessage = lastMessage ?: chat.lastMessage,
            lastReadMessageId = maxOf(lastReadMsgId ?: 0, chat.lastReadMessageId ?: 0).takeIf { it > 0 }
                ?: chat.lastReadMessageId,
            unread = count,
            messageCount = chat.messageCount + if (lastMessage != null) 1 else 0)
        state.setChatById(chatId, updated)
        if (count != chat.unread) {
            state.setTotalUnreadCount(maxOf(0, state.getTotalUnreadCount() + count - chat.unread), true)
        }
        if (options.updateChatsList && state.isMyChat(chatId)) {
            state.updateChats(moveToTop) { it.putChat(updated, moveToTop) }
        }
        if (needSendEvent) eventSender(EventSingleChatUpdated(updated))
    }
}
