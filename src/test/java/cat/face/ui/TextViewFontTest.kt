/*
 * Checks that initFont reads android:fontFamily from the attributes and sets the Montserrat bold
 * typeface from Fonts when the value equals the text of R.string.font_montserrat_bold.
 */
package cat.face.ui

import android.widget.TextView
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TextViewFontTest {
    @Test
    fun fontFamilyAttributeSelectsTheAssetTypefaceNamedByTheStringResource() {
        val context = RuntimeEnvironment.getApplication()
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.fontFamily, context.getString(R.string.font_montserrat_bold))
            .build()
        val textView = TextView(context)

        textView.initFont(attrs)

        // assertSame requires the same instance, so Fonts must hand back one typeface object on
        // repeated calls.
        assertSame(Fonts.getMontserratBold(context), textView.typeface)
    }
}
