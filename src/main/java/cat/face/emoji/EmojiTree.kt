/*
 * Stores emoji texts in a per-character trie and finds the longest entry that starts at a given
 * position.
 */
package cat.face.emoji

class EmojiTree {
    private val root = EmojiTreeNode(null)

    fun add(emoji: EmojiTreeEntry) {
        val s = emoji.text
        var node = root
        // Text must be non-empty, since its last char is indexed below.
        for (i in 0 until s.length -1) {
            node = node.appendOrGet(s[i])
        }
        node.appendLast(s[s.length - 1], emoji)
    }

    fun findEmoji(candidate: CharSequence, startPosition: Int, endPosition: Int): EmojiTreeEntry? {
        var node = root
        var result: EmojiTreeEntry? = null
        for (i in startPosition until endPosition) {
            node = node.getChild(candidate[i]) ?: break
            // Keeps the deepest match: with entries "ab" and "abc", input "abcd" yields "abc".
            if (node.emoji != null) {
                result = node.emoji
            }
        }
        return result
    }
}
