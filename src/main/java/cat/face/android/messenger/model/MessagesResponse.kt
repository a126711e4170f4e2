/*
 * Turns a fetched message page into local messages and a map of holes, keyed by message id, that
 * marks where more loading can resume. createFromMessageList converts the items in reversed order,
 * then generateHoles puts the page's prev_from and next_from cursors on its edge messages;
 * headLoaded and tailLoaded stay null on that path.
 */
package cat.face.android.messenger.model

import cat.face.android.messenger.ImUtil
import cat.face.android.model.MessageList

class MessagesResponse(
    val messages: ArrayList<ImMessage>,
    val holes: Map<Long, ImHole>,
    val headLoaded: Boolean? = null,
    val tailLoaded: Boolean? = null,
) {
    companion object {
        fun createFromMessageList(apiMessages: MessageList): MessagesResponse {
            val localMessages = ImUtil.apiMessagesToLocal(apiMessages.items, reverse = true)
            val holes = generateHoles(localMessages, apiMessages.prev_from, apiMessages.next_from)

            return MessagesResponse(localMessages, holes)
        }

        fun generateHoles(
            apiMessages: List<ImMessage>,
            prevFrom: String?,
            nextFrom: String?
        ): Map<Long, ImHole> {
            val holes = HashMap<Long, ImHole>()

            // A lone message carries both cursors in one hole, and gets no hole when both are
            // null.
            if (apiMessages.size == 1) {
                if (prevFrom != null || nextFrom != null) {
                    holes[apiMessages.first().msgId] = ImHole(nextFrom, prevFrom)
                }
            } else if (apiMessages.isNotEmpty()) {
                // Order is read from the ids, so input in either direction works: ids [9, 7, 3]
                // give sortingReverse true, firstMessage 3 and lastMessage 9.
                val sortingReverse = apiMessages.first().msgId > apiMessages.last().msgId

                val firstMessage = if (sortingReverse) apiMessages.last() else apiMessages.first()
                val lastMessage = if (sortingReverse) apiMessages.first() else apiMessages.last()

                // nextFrom always goes on the smallest id and prevFrom on the largest.
                if (nextFrom != null) {
                    holes[firstMessage.msgId] = ImHole(nextFrom, null)
                }

                if (prevFrom != null) {
                    holes[lastMessage.msgId] = ImHole(null, prevFrom)
                }
            }

            return holes
        }
    }
}
