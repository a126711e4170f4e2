/*
 * Draws an animated decoration on each child item that the delegate picks. Each onDraw advances a
 * shared progress value by the wall-clock time since the previous frame and passes it to the
 * drawable. While any item was drawn, it invalidates the RecyclerView, so the next frame repeats
 * the cycle. Nothing is drawn while the list is hidden or detached.
 */
package cat.face.loader.decoration

import android.graphics.Canvas
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * 行为类似StaticDecoration，但是drawable需要持续刷新
 */
class AnimatedDecoration(delegate: BaseDecoration.DecorationDelegate,
                         private val drawable: DecorationDrawable) : BaseDecoration(delegate, drawable.width, drawable.height) {
    private var lastUpdateTime: Long = 0
    private var animationProgress: Float = 0f
    var animationDurationMs = 1200f

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (!updateProgress(parent)) return
        drawDecorations(canvas, parent)
    }

    private fun updateProgress(view: RecyclerView): Boolean {
        if (view.visibility != View.VISIBLE || !view.isAttachedToWindow) return false
        val newUpdateTime = System.currentTimeMillis()
        val elapsedTime = newUpdateTime - lastUpdateTime
        lastUpdateTime = newUpdateTime
        // Progress is a fraction of one cycle: 300 ms elapsed with the 1200 ms duration adds 0.25,
        // and the modulo wraps 0.9 + 0.25 to 0.15.
        val elapsedRatio = elapsedTime.toFloat() / animationDurationMs
        animationProgress += elapsedRatio
        animationProgress %= 1f
        return true
    }

    private fun drawDecorations(canvas: Canvas, view: RecyclerView) {
        if (view.childCount <= 0) return
        var hasAnimation = false
        for (i in 0..view.childCount) {
            val child = view.getChildAt(i) ?: continue
            val position = view.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) continue
            if (getDelegate().shouldDraw(position)) {
                hasAnimation = true
                drawDecoration(canvas, child, position) { c ->
                    drawable.draw(c, animationProgress)
                }
            }
        }
        // Requests another frame only while some item shows the decoration, so the animation stops
        // once none do.
        if (hasAnimation) {
            view.invalidate()
        }
    }

    interface DecorationDrawable {
        val width: Int

        val height: Int

        fun draw(canvas: Canvas, progress: Float)
    }
}
