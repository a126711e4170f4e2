/*
 * Draws a reload icon tinted with the accent colour. The icon is centred horizontally on the
 * canvas and vertically within the decoration's 72dp height. The icon is loaded and tinted once at
 * construction. Its bounds are recomputed on every draw so that it follows the current canvas
 * width.
 */
package cat.face.loader.decoration.drawable

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import cat.face.core.util.DimensUtil
import cat.face.core.util2.fetchAccentColor
import cat.face.loader.decoration.R
import cat.face.loader.decoration.StaticDecoration

class ReloadDecorationDrawable(context: Context) : StaticDecoration.DecorationDrawable {

    //region Fields
    private val drawable: Drawable
    override val height: Int = DimensUtil.dpToPx(72)
    override val width: Int = 0
    //endregion

    //region Constructor
    init {
        // The double-bang throws if the resource cannot be loaded.
        drawable = ContextCompat.getDrawable(context, R.drawable.ic_dec_reload_28)!!
        DrawableCompat.setTint(drawable, context.fetchAccentColor())
    }
    //endregion

    //region Reload Decoration Overrides
    override fun draw(canvas: Canvas) {
        // The bounds are built from the intrinsic size around the centre. For example, an
        // 84px-wide icon on a 1080px canvas spans 498 to 582.
        drawable.bounds.left = (canvas.width / 2f - drawable.intrinsicWidth / 2f).toInt()
        drawable.bounds.top = (height / 2f - drawable.intrinsicHeight / 2f).toInt()
        drawable.bounds.right = (canvas.width / 2f + drawable.intrinsicWidth / 2f).toInt()
        drawable.bounds.bottom = (height / 2f + drawable.intrinsicHeight / 2f).toInt()
        drawable.draw(canvas)
    }
    //endregion
}
