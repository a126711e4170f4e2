/*
 * Converts an incoming chat into its in-memory form, looking up the stored copy by id so that a
 * known last message survives.
 */
package cat.face.android.messenger.action

import cat.face.android.messenger.ImState
import cat.face.android.messenger.model.ImChat
import cat.face.android.messenger.model.ImMessage
import cat.face.android.model.Chat
import io.reactivex.functions.Function

class AddNewChatMapper(
    private val state: ImState.Modificator
): Function<Chat, ImChat> {
    override fun apply(it: Chat): ImChat {
        return toImChat(it)
    }

    private fun toImChat(it: Chat): ImChat {
        val chat = state.getChatById(it.chat_id )
        // The stored last message is kept only when the incoming chat brings no messages
        val lastMessage: ImMessage? = if (chat?.lastMessage != null && (it.messages == null || it.messages.isEmpty())) {
            chat.lastMessage
        } else null
        return ImChat.fromChat(it, null, lastMessage)
    }
}
