package cat.face.android.model

/** Data of the event stream's "typing" event: who types, a user or a cat. */
data class RealtimeTyping(val chat_id: Long, val user: User? = null, val cat: Cat? = null)
