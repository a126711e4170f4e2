/*
 * Decides whether a touch counts as a click. registerEvent stores the offset-adjusted position and
 * elapsed time of the latest down and up events. The checks then require both to lie within 10dp
 * and 500ms of each other. Stored values persist until overwritten, and all start at zero.
 */
package cat.face.loader.recycler

import android.os.SystemClock
import android.view.MotionEvent
import cat.face.core.util.DimensUtil

internal class ClickDetector {

    //region Fields
    private var downX = 0f
    private var downY = 0f
    private var downEventTime: Long = 0
    private var upX = 0f
    private var upY = 0f
    private var upEventTime: Long = 0
    private val maxDelta = DimensUtil.dpToPx(10)
    private val maxTimeDelta = 500
    //endregion

    //region Lifecycle
    fun registerEvent(e: MotionEvent, xOffset: Int, yOffset: Int) {
        if (e.action == MotionEvent.ACTION_DOWN) {
            downX = e.x - xOffset
            downY = e.y - yOffset
            downEventTime = SystemClock.elapsedRealtime()
        } else if (e.action == MotionEvent.ACTION_UP) {
            upX = e.x - xOffset
            upY = e.y - yOffset
            upEventTime = SystemClock.elapsedRealtime()
        }
    }
    //endregion

    //region Click Behaviour
    fun isValidClickEvent(): Boolean {
        return Math.abs(upX - downX) <= maxDelta
                && Math.abs(upY - downY) <= maxDelta
                && Math.abs(upEventTime - downEventTime) <= maxTimeDelta
    }

    fun isValidAndActualClickEvent(): Boolean {
        // In addition, the up event must be no more than 500ms old. For example, an up event 600ms
        // ago fails even if the click itself was valid.
        return isValidClickEvent() && Math.abs(SystemClock.elapsedRealtime() - upEventTime) <= maxTimeDelta
    }
    //endregion
}
