/*
 * Chat endpoints of the server. Each method builds one request with ApiClient.request and returns
 * the parsed reply, taking the path ids, query map or body from its arguments. ChatInfoPresenter
 * runs these calls inside the app client's requestUI.
 */
package cat.face.android.api

import cat.face.android.model.Chat
import cat.face.android.model.ChatInfo
import cat.face.android.model.ChatInput
import cat.face.android.model.ChatList
import cat.face.android.model.MessageInput
import cat.face.android.model.MessageSent
import cat.face.android.model.Ok
import cat.face.android.model.UserList
import io.swagger.client.infrastructure.ApiClient

class ChatApi : ApiClient() {

    fun createChat(input: ChatInput): Chat = request("POST", "/chat", body = input)

    fun getChatById(chatId: Long): Chat = request("GET", "/chat/$chatId")

    /**
     * The chat is looked up by its link, sent as the url query parameter rather than in the path.
     */
    fun getChatByUrl(url: String): Chat = request("GET", "/chat/url", mapOf("url" to url))

    /** Private chat with the user, created on first call. */
    fun privateChat(userId: Long): Chat = request("POST", "/user/$userId/chat")

    /** The current user's chats, newest first; an empty nextFrom gives the first page. */
    fun getChats(nextFrom: String, pageSize: Int): ChatList =
        request("GET", "/chats", mapOf("from" to nextFrom, "count" to pageSize))

    /**
     * Returns the chat's info with a page of its members. ChatInfoPresenter passes "" and 3 to get
     * the first three.
     */
    fun getChatInfo(chatId: Long, usersFrom: String, usersCount: Int): ChatInfo =
        request("GET", "/chat/$chatId/info", mapOf("from" to usersFrom, "count" to usersCount))

    fun getChatUsers(chatId: Long, from: String, count: Int): UserList =
        request("GET", "/chat/$chatId/users", mapOf("from" to from, "count" to count))

    fun sendMessage(chatId: Long, input: MessageInput): MessageSent = request("POST", "/chat/$chatId/message", body = input)

    /**
     * cat goes as a query parameter alongside the chat id in the path.
     */
    fun sendTyping(chatId: Long, cat: Int): Ok = request("POST", "/chat/$chatId/typing", mapOf("cat" to cat))

    fun setRead(chatId: Long, msgId: Long): Ok = request("POST", "/chat/$chatId/read", mapOf("msg_id" to msgId))

    fun joinChat(chatId: Long): Ok = request("POST", "/chat/$chatId/join")

    fun leaveChat(chatId: Long): Ok = request("POST", "/chat/$chatId/leave")

    /**
     * The flag is sent as given, so the caller picks the new state. ChatInfoPresenter flips its
     * cached value before calling.
     */
    fun muteChat(chatId: Long, mute: Boolean): Ok = request("POST", "/chat/$chatId/mute", mapOf("mute" to mute))

    fun reportChat(chatId: Long): Ok = request("POST", "/chat/$chatId/report")

    /**
     * Deletion uses the DELETE verb on the chat path, unlike leaveChat, which posts to /leave.
     */
    fun deleteChat(chatId: Long): Ok = request("DELETE", "/chat/$chatId")
}
