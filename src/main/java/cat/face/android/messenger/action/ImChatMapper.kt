package cat.face.android.messenger.action

import cat.face.android.messenger.model.ImChat
import cat.face.android.model.Chat
import io.reactivex.functions.Function

/**
 * Stateless singleton that converts an API chat without consulting stored state, unlike the mapper
 * used for known chats.
 */
internal object ImChatMapper: Function<Chat, ImChat> {
    override fun apply(it: Chat): ImChat {
        return toImChat(it)
    }

    private fun toImChat(it: Chat): ImChat {
        return ImChat.fromChat(it)
    }
}
