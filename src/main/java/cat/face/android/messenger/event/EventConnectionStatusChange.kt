/*
 * Wraps a single ImRealtime.Status value in a read-only, module-internal holder.
 */
package cat.face.android.messenger.event

import cat.face.android.messenger.ImRealtime

internal class EventConnectionStatusChange(
	val status : ImRealtime.Status
)
