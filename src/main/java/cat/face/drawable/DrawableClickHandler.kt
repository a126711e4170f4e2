package cat.face.drawable

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.ViewConfiguration

/**
 * Turns touches on drawables drawn by a view into clicks: a press that starts and ends inside a
 * drawable's bounds without moving past the touch slop runs that drawable's action.
 */
class DrawableClickHandler(context: Context) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val targets = ArrayList<Pair<Drawable, () -> Unit>>()
    private var pressed: Pair<Drawable, () -> Unit>? = null
    private var downX = 0f
    private var downY = 0f

    fun addDrawable(drawable: Drawable, action: () -> Unit) {
        targets.add(drawable to action)
    }

    /**
     * Returns true while the gesture belongs to a drawable.
     */
    fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x.toInt()
        val y = event.y.toInt()
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                pressed = targets.lastOrNull { it.first.bounds.contains(x, y) }
                downX = event.x
                downY = event.y
                return pressed != null
            }
            MotionEvent.ACTION_MOVE -> {
                if (Math.abs(event.x - downX) > touchSlop || Math.abs(event.y - downY) > touchSlop) pressed = null
                return pressed != null
            }
            MotionEvent.ACTION_UP -> {
                val target = pressed ?: return false
                pressed = null
                if (!target.first.bounds.contains(x, y)) return false
                target.second()
                return true
            }
            MotionEvent.ACTION_CANCEL -> pressed = null
        }
        return false
    }
}
