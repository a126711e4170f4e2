package cat.face.android.model

/** Data of the event stream's "message" event. */
data class RealtimeMessage(val chat: Chat, val message: Message)
