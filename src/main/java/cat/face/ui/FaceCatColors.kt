/*
 * Maps object ids to colors and gradient drawables so the same id always gets the same look. Solid
 * picks one of six packed ARGB colors by id modulo count. Gradient holds six two-color top-left to
 * bottom-right gradients keyed 1 to 6. An unknown gradient id falls back to one chosen from the
 * object id. Both circle and rounded-rectangle drawables come from one shared builder.
 */
package cat.face.ui

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.SparseArray
import cat.face.core.util2.withAlpha

object FaceCatColors {
    object Solid {
        private val colors = intArrayOf(
            0xFFF25B3D.toInt(),
            0xFFFFAA33.toInt(),
            0xFF59B347.toInt(),
            0xFF39B4BF.toInt(),
            0xFF4588E6.toInt(),
            0xFFA345E6.toInt(),
        )

        /**
         * For a non-negative id the remainder is below the array size, so toInt cannot lose data;
         * for example, id 14 gives 14 % 6 = 2, the third color.
         */
        fun color(id: Long): Int {
            return colors[(id % colors.size % Integer.MAX_VALUE).toInt()]
        }
    }


    class GradientItem(val orientation: GradientDrawable.Orientation, val colors: IntArray)

    object Gradient {
        private val gradients = SparseArray<GradientItem>().apply {
            put(1, GradientItem(GradientDrawable.Orientation.TL_BR, intArrayOf(-0x8fc0, -0xddbb9)))
            put(2, GradientItem(GradientDrawable.Orientation.TL_BR, intArrayOf(-0x40c0, -0xd96dc)))
            put(3, GradientItem(GradientDrawable.Orientation.TL_BR, intArrayOf(-0x5526b4, -0xb14cd3)))
            put(4, GradientItem(GradientDrawable.Orientation.TL_BR, intArrayOf(-0xb32627, -0xcf7041)))
            put(5, GradientItem(GradientDrawable.Orientation.TL_BR, intArrayOf(-0xa66101, -0xbaba1a)))
            put(6, GradientItem(GradientDrawable.Orientation.TL_BR, intArrayOf(-0x37a601, -0x8cc61a)))
        }

        fun count() = gradients.size()

        /**
         * Must stay declared after gradients, since it reads it during object init; SparseArray
         * keys come back ascending, giving 1 to 6.
         */
        val gradientIds = IntArray(count()) { gradients.keyAt(it) }

        /**
         * Keeps a valid gradientId; otherwise, such as for 0 or 9, it picks by objectId, so
         * objectId 14 gives index 2, which is id 3.
         */
        private fun findRealGradientById(objectId: Long, gradientId: Int): Int {
            val gradient = gradients.get(gradientId)
            return if (gradient == null) {
                gradientIds[(objectId % gradientIds.size % Integer.MAX_VALUE).toInt()]
            } else {
                gradientId
            }
        }

        /**
         * The caller's config runs first, then the linear type is set, so config cannot change the
         * gradient type; realId is a stored key, so item is found.
         */
        private fun drawableGradient(objectId: Long, gradientId: Int, config: GradientDrawable.() -> Unit): Drawable {
            val realId = findRealGradientById(objectId, gradientId)
            val item = gradients.get(realId)
            val drawable = GradientDrawable(item.orientation, item.colors)
            config.invoke(drawable)
            drawable.gradientType = GradientDrawable.LINEAR_GRADIENT
            return drawable
        }

        fun circleGradient(objectId: Long, gradientId: Int) = drawableGradient(objectId, gradientId) {
            shape = GradientDrawable.OVAL
        }

        /**
         * radius becomes the corner radius in pixels, applied to all four corners.
         */
        fun roundedRectGradient(radius: Int, objectId: Long, gradientId: Int) = drawableGradient(objectId, gradientId) {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius.toFloat()
        }
    }


    /**
     * Black passed through withAlpha with 0.06f.
     */
    val placeholder: Int = Color.BLACK.withAlpha(0.06f)
}
