package cat.face.android.messenger.event

/** The messenger started (active) or stopped its realtime connection. */
internal class EventStateChanged(val isActive: Boolean)
