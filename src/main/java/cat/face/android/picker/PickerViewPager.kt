package cat.face.android.picker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.support.v4.view.ViewPager
import android.util.AttributeSet

/**
 * The gallery sheet's pager; its pages are clipped to rounded corners, as the camera above it.
 */
class PickerViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    private val clipPath = Path()
    private val bounds = RectF()
    private var cornersRadius = 0f

    fun setCornersRadius(radius: Float) {
        cornersRadius = radius
        invalidate()
    }

    override fun draw(canvas: Canvas) {
        // The pages scroll, so the visible rectangle starts at the scroll offset.
        bounds.set(scrollX.toFloat(), scrollY.toFloat(), (scrollX + width).toFloat(), (scrollY + height).toFloat())
        clipPath.reset()
        clipPath.addRoundRect(bounds, cornersRadius, cornersRadius, Path.Direction.CW)
        val count = canvas.save()
        canvas.clipPath(clipPath)
        super.draw(canvas)
        canvas.restoreToCount(count)
    }
}
