/*
 * Draws a fixed drawable on each child whose adapter position the delegate's shouldDraw accepts,
 * and takes its size from the drawable's width and height.
 */
package cat.face.loader.decoration

import android.graphics.Canvas
import android.support.v7.widget.RecyclerView

class StaticDecoration(delegate: BaseDecoration.DecorationDelegate,
                       private val drawable: DecorationDrawable) : BaseDecoration(delegate, drawable.width, drawable.height) {
    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.childCount <= 0) return
        for (i in 0..parent.childCount) {
            val child = parent.getChildAt(i) ?: continue
            val position = parent.getChildAdapterPosition(child)
            // Children without an adapter position, such as ones pending removal, get no
            // decoration.
            if (position == RecyclerView.NO_POSITION) continue
            if (getDelegate().shouldDraw(position)) {
                drawDecoration(canvas, child, position) { c ->
                    drawable.draw(c)
                }
            }
        }
    }

    interface DecorationDrawable {
        val width: Int

        val height: Int

        fun draw(canvas: Canvas)
    }
}
