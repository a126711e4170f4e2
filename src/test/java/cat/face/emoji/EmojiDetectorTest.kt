package cat.face.emoji

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EmojiDetectorTest {
    @Test
    fun onlyTextMadeOfEmojiCountsAsEmojiOnly() {
        // a face, a thumbs up with a skin tone, a flag, a red heart with its variation selector
        assertTrue(EmojiDetector.isEmojiOnly("\uD83D\uDE00\uD83D\uDC4D\uD83C\uDFFD\uD83C\uDDFA\uD83C\uDDF8\u2764\uFE0F"))
        assertFalse(EmojiDetector.isEmojiOnly("ok \uD83D\uDE00"))
        assertFalse(EmojiDetector.isEmojiOnly("123"))
    }
}
