/*
 * Pairs a chat id with a Unit-returning callback applied to a DataSet<ImMessage>.
 */
package cat.face.android.messenger.event

import cat.face.android.messenger.model.ImMessage
import cat.face.dataset.DataSet

internal class EventMessagesUpdated(
    val chatId : Long,
    val update : (DataSet<ImMessage>) -> (Unit)
)
