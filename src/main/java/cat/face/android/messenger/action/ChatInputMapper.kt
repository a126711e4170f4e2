/*
 * Creates a chat on the server with a synchronous API request and returns the chat the request
 * gives back.
 */
package cat.face.android.messenger.action

import cat.face.android.api.ChatApi
import cat.face.android.api.FaceCatApi
import cat.face.android.model.Chat
import cat.face.android.model.ChatInput
import io.reactivex.functions.Function

internal class ChatInputMapper(
    private val action: CreateChatAction,
    private val api: FaceCatApi
): Function<ChatInput, Chat> {
    override fun apply(it: ChatInput): Chat {
        return createChat(it)
    }

    private fun createChat(it: ChatInput): Chat {
        // Builds the request from the owning action's chatInput, and CreateChatAction runs this
        // step on the api scheduler.
        return api.requestSync{ ChatApi().createChat(action.chatInput) }
    }
}
