package cat.face.android.messages.cells

import android.view.View.MeasureSpec
import cat.face.android.FaceCatApp
import cat.face.android.messenger.model.ImCat
import cat.face.android.messenger.model.ImChat
import cat.face.android.messenger.model.ImMessage
import cat.face.android.model.User
import cat.face.drawable.TextDrawable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextMessageViewTest {

    @Test
    fun textIsLaidOutFromTheContentMarginInsideTheCell() {
        val text = "Whiskers wants his dinner right now"
        // A cell reads the signed-in user's id
        FaceCatApp.instance().authManager().saveUser(User(1, "Tom", ""))
        val cell = TextMessageView(RuntimeEnvironment.getApplication())
        // Bound and measured as the chat's list does it
        cell.bind(ImChat(1, "Tea?", "", 0, null, null, null, null, null, null, null, false, 0, null, 0, null),
                ImMessage(1, null, ImCat(1, "Tom", ""), text, text, false, null, null, null, 0, 0), false)
        cell.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))

        val bounds = (BaseMessageView::class.java.getDeclaredField("contentView").apply { isAccessible = true }.get(cell) as TextDrawable).bounds
        assertEquals("$bounds in ${cell.measuredWidth}", BaseMessageView.contentLeftMargin to true, bounds.left to (bounds.right <= cell.measuredWidth))
    }
}
