package cat.face.android.model

/** type is facebook or vk (with that account's id and token) or phone (with phones). */
data class ContactsInput(
    val type: String,
    val id: String? = null,
    val token: String? = null,
    val phones: List<String>? = null,
)
