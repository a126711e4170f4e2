/*
 * Wraps exactly one ImChat in a read-only holder with no other state.
 */
package cat.face.android.messenger.event

import cat.face.android.messenger.model.ImChat

internal class EventNewFeedPost(
    val chat : ImChat
)
