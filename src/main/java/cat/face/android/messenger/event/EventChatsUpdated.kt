/*
 * Pairs a Unit-returning callback that edits a DataSet<ImChat> with a read-only moveChatToTop
 * flag.
 */
package cat.face.android.messenger.event

import cat.face.android.messenger.model.ImChat
import cat.face.dataset.DataSet

internal class EventChatsUpdated(
    val update   : (DataSet<ImChat>) -> (Unit),
    val moveChatToTop   : Boolean
)
