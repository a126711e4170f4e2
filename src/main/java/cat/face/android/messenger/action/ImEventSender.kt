package cat.face.android.messenger.action

/** Sends an event to the messenger's event source (ImEngine.eventSource). */
typealias ImEventSender = (Any) -> Unit
