package cat.face.emoji

import android.icu.lang.UCharacter
import android.icu.lang.UProperty

object EmojiDetector {

    /**
     * Every pictographic code point and every emoji component beyond ASCII (skin tones, flags'
     * regional indicators, the zero-width joiner, variation selectors, keycap and tag marks), read
     * from the platform's Unicode data on first use.
     */
    private val tree: EmojiTree by lazy {
        val tree = EmojiTree()
        for (codePoint in 0x80..0xE007F) {
            if (UCharacter.hasBinaryProperty(codePoint, UProperty.EXTENDED_PICTOGRAPHIC)
                    || UCharacter.hasBinaryProperty(codePoint, UProperty.EMOJI_COMPONENT)) {
                tree.add(EmojiTreeEntry(String(Character.toChars(codePoint))))
            }
        }
        tree
    }

    /**
     * True when the text is made of emoji and nothing else; empty text is not.
     */
    fun isEmojiOnly(text: CharSequence): Boolean {
        var i = 0
        while (i < text.length) {
            val emoji = tree.findEmoji(text, i, text.length) ?: return false
            i += emoji.text.length
        }
        return text.isNotEmpty()
    }
}
