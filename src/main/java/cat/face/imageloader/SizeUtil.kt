/*
 * Converts dp to pixels with the system density, rounding to nearest: 3 dp at 1.5 gives 5.
 */
package cat.face.imageloader

import android.content.res.Resources

object SizeUtil{
    fun dp(dip: Float) = Math.floor((dip * Resources.getSystem().displayMetrics.density + 0.5f).toDouble()).toInt()
    fun screenWidth() = Resources.getSystem().displayMetrics.widthPixels
}
