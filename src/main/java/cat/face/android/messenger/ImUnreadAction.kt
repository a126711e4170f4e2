package cat.face.android.messenger

/** What a new message or a read mark does to a chat's unread count. */
enum class ImUnreadAction { NONE, CLEAR, INCREMENT }
