package cat.face.android.messenger.model

/**
 * Messages of a chat not loaded yet, next to a loaded one. The server's cursors: [next] pages to
 * older messages (above, in the list), [prev] to newer ones (below). A message alone on its page
 * may have both. [tail] is the top edge of the chat (its first messages), [head] the bottom edge
 * (the newest ones).
 */
class ImHole(val next: String?, val prev: String?, private val edge: Int = NONE) {

    /** The cursor of the request that fills this hole: older messages first. */
    val nextFrom: String? get() = next ?: prev

    /** Whether the request pages to newer messages; null for a hole with no cursor. */
    val reverse: Boolean? get() = if (next != null) false else if (prev != null) true else null

    val direction: Boolean get() = reverse ?: false

    val isTail: Boolean get() = edge == TAIL
    val isHead: Boolean get() = edge == HEAD

    companion object {
        private const val NONE = 0
        private const val TAIL = 1
        private const val HEAD = 2

        /** Newer than message 0: the chat's first page. */
        fun tail() = ImHole(null, "0", TAIL)

        /** Older than nothing: the newest page. */
        fun head() = ImHole("", null, HEAD)
    }
}
