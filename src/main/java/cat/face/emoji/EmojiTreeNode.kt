/*
 * Trie node whose children are keyed by char code; a non-null emoji marks a complete entry ending
 * at this node.
 */
package cat.face.emoji

import android.util.SparseArray

class EmojiTreeNode(var emoji: EmojiTreeEntry?) {
    private val children = SparseArray<EmojiTreeNode>()

    fun getChild(child: Char): EmojiTreeNode? = children.get(child.toInt())

    fun appendOrGet(child: Char): EmojiTreeNode {
        var c = children.get(child.toInt())
        if (c == null) {
            c = EmojiTreeNode(null)
            children.put(child.toInt(), c)
        }
        return c
    }

    /**
     * An existing child gets the entry in place, so a duplicate text keeps the last one added.
     */
    fun appendLast(child: Char, newEmoji: EmojiTreeEntry) {
        val c = children.get(child.toInt())
        if (c == null) {
            children.put(child.toInt(), EmojiTreeNode(newEmoji))
        } else {
            c.emoji = newEmoji
        }
    }
}
