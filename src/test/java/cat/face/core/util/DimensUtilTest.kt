/*
 * Under the hdpi qualifier the density is 1.5, so 3 dp is 4.5 px, which both int forms round to 5,
 * while the float form keeps 0.5 dp at 0.75 px.
 */
package cat.face.core.util

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "hdpi")
class DimensUtilTest {
    @Test
    fun intFormsRoundToTheNearestPixelAndFloatFormsKeepFractions() {
        assertEquals(5, DimensUtil.dp(3))
        assertEquals(5, DimensUtil.dpToPx(3))
        assertEquals(0.75f, DimensUtil.dpF(0.5f), 0f)
    }
}
