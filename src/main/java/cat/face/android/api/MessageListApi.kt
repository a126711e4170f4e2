package cat.face.android.api

import cat.face.android.model.MessageList
import io.swagger.client.infrastructure.ApiClient

class MessageListApi : ApiClient() {

    /**
     * A page of messages older than [from] (empty: the newest), or newer than it when [reverse];
     * a non-zero [aroundMsgId] gives the page around that message. [markRead] moves the read mark
     * to the newest message of the page.
     */
    fun messageList(chatId: Long, markRead: Boolean, from: String, count: Int, reverse: Boolean, aroundMsgId: Long): MessageList =
        request("GET", "/chat/$chatId/messages", mapOf(
            "mark_read" to markRead, "from" to from, "count" to count, "reverse" to reverse, "around" to aroundMsgId))
}
