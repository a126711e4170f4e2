package cat.face.android.messenger

import cat.face.android.messenger.model.ImChat
import cat.face.android.messenger.model.ImMessage
import cat.face.android.messenger.model.ImUser
import cat.face.android.model.Chat
import cat.face.android.model.Message
import cat.face.android.model.User

/**
 * Набор полезных инструментов для работы с сущностями приложения.
 */
object ImUtil {

    /**
     * Преобразует массив [Chat] в массив [ImChat].
     *
     * @param apiChats Массив [Chat].
     *
     * @return Массив [ImChat].
     */
    fun apiChatsToLocal(apiChats: Array<Chat>): ArrayList<ImChat> {
        // The capacity is preset to the input size, and the output keeps the input order with one
        // chat per element.
        val localChats = ArrayList<ImChat>(apiChats.size)
        for (apiChat in apiChats) {
            localChats.add(ImChat.fromChat(apiChat))
        }
        return localChats
    }

    /**
     * Преобразует массив [User] в массив [ImUser].
     *
     * @param apiUsers Массив [User].
     *
     * @return Массив [ImUser].
     */
    fun apiUsersToLocal(apiUsers: Array<User>): ArrayList<ImUser> {
        // This keeps the same order as the input, with one user per element. An empty array gives
        // an empty list.
        val localUsers = ArrayList<ImUser>(apiUsers.size)
        for (apiUser in apiUsers) {
            localUsers.add(ImUser.fromApiUser(apiUser))
        }
        return localUsers
    }

    /**
     * Конвертация массива сообщений [apiMessages] в локальные [ImMessage].
     *
     * @param apiMessages Массив [Message].
     * @param reverse True, если сообщения добавляются в обратном порядке.
     *
     * @return Массив [ImMessage].
     */
    fun apiMessagesToLocal(
        apiMessages: Array<Message>, reverse: Boolean,
    ): ArrayList<ImMessage> {
        val localMessages = ArrayList<ImMessage>(apiMessages.size)
        // Empty input skips both loops and returns an empty list with capacity 0.
        if (apiMessages.isNotEmpty()) {
            if (reverse) {
                // Walks from the last index to the first, so [m1, m2, m3] becomes [m3, m2, m1].
                for (index in apiMessages.size - 1 downTo 0) {
                    localMessages.add(ImMessage.fromApiMessage(apiMessages[index]))
                }
            } else {
                for (apiMessage in apiMessages) {
                    localMessages.add(ImMessage.fromApiMessage(apiMessage))
                }
            }
        }
        return localMessages
    }
}
