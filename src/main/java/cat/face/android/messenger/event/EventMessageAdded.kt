/*
 * Bundles a chat id, the added ImMessage, an ImUnreadAction and an isInMyChats flag, all read-only
 * and required at construction.
 */
package cat.face.android.messenger.event

import cat.face.android.messenger.ImUnreadAction
import cat.face.android.messenger.model.ImMessage

internal class EventMessageAdded(
    val chatId        : Long,
    val message       : ImMessage,
    val unreadAction  : ImUnreadAction,
    val isInMyChats   : Boolean
)
