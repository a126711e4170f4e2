package cat.face.loader.decoration

import android.graphics.Canvas
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Reserves a band of the given height above or below each item its delegate picks, and lets
 * subclasses draw into that band.
 */
abstract class BaseDecoration(private val delegate: DecorationDelegate,
                              val width: Int,
                              val height: Int) : RecyclerView.ItemDecoration() {

    fun getDelegate(): DecorationDelegate = delegate

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION || !delegate.shouldDraw(position)) return
        when (delegate.drawSide(position)) {
            DrawSide.TOP -> outRect.top += height
            DrawSide.BOTTOM -> outRect.bottom += height
        }
    }

    /**
     * Top of the band that belongs to the child, in the list's coordinates.
     */
    fun bandTop(child: View, position: Int): Float = when (delegate.drawSide(position)) {
        DrawSide.TOP -> child.top + child.translationY - height
        DrawSide.BOTTOM -> child.bottom + child.translationY
    }

    /**
     * Runs block with the canvas moved to the top of the child's band.
     */
    protected fun drawDecoration(canvas: Canvas, child: View, position: Int, block: (Canvas) -> Unit) {
        val saveCount = canvas.save()
        canvas.translate(0f, bandTop(child, position))
        block(canvas)
        canvas.restoreToCount(saveCount)
    }

    interface DecorationDelegate {
        fun shouldDraw(position: Int): Boolean

        fun drawSide(position: Int): DrawSide
    }

    enum class DrawSide {
        TOP, BOTTOM
    }
}
