/*
 * Holds an optional ImUser that is null when constructed without arguments.
 */
package cat.face.android.messenger.event

import cat.face.android.messenger.model.ImUser

internal class EventUserUpdated(
	val user: ImUser? = null
)
