/*
 * Carries one Int count; no range is enforced, so zero and negative values pass.
 */
package cat.face.android.messenger.event

internal class EventSetIconBadge(
	val count: Int
)
