/*
 * Holds one non-null ImChat, fixed at construction, as its only field.
 */
package cat.face.android.messenger.event

import cat.face.android.messenger.model.ImChat

internal class EventSingleChatUpdated(
	val chat: ImChat
)
