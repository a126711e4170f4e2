package cat.face.emoji

/**
 * One emoji as the characters that spell it.
 */
class EmojiTreeEntry(val text: String)
