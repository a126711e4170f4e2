/*
 * Couples a chat id with an ImTypingSource, both fixed at construction.
 */
package cat.face.android.messenger.event

import cat.face.android.messenger.model.ImTypingSource

internal class EventRealtimeTyping(
    val chatId  : Long,
    val source  : ImTypingSource
)
