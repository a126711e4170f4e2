package cat.face.android.messages.cells

import android.graphics.Color
import cat.face.android.messenger.model.ImCat
import cat.face.android.messenger.model.ImMessage
import cat.face.drawable.TextDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReplyDrawableTest {

    @Test
    fun longNameAndTextTakeOneLineEachInsideThePreview() {
        val long = "Whiskers ".repeat(40)
        val preview = ReplyDrawable(RuntimeEnvironment.getApplication(), 1, Color.RED)
        preview.setData(ImMessage(1, null, ImCat(1, long, ""), long, long, false, null, null, null, 0, 0))
        preview.setBounds(0, 0, 300, ReplyDrawable.HEIGHT)

        val texts = listOf("nameText", "replyText").map {
            ReplyDrawable::class.java.getDeclaredField(it).apply { isAccessible = true }.get(preview) as TextDrawable
        }
        assertEquals(listOf(1, 1), texts.map { it.layout!!.lineCount })
        assertTrue(texts.last().bounds.bottom <= ReplyDrawable.HEIGHT)
    }
}
