/*
 * Finds the clickable span under a touch on the container's laid-out text, shows it as pressed and
 * fires click or long-click callbacks. Each event goes to a GestureDetector, which fires a long
 * click on a LongClickableSpan, and to ClickDetector, which records down and up positions and
 * times. On a down, the span at the point (with the offsets subtracted) is stored in pressedSpan,
 * and a LinkSpan is marked pressed with a redraw. On up or cancel it is released and cleared, and
 * the return value reports whether a span was held.
 */
package cat.face.links

import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.GestureDetector
import android.view.MotionEvent
import cat.face.core.util.DimensUtil
import cat.face.links.spans.LinkSpan
import cat.face.links.spans.LongClickableSpan
import kotlin.math.abs

class LinkTouch(private val container: LinkableTextContainer) {

    /**
     * Set only on a down, read by the long-press callback and cleared on up or cancel.
     */
    private var pressedSpan: ClickableSpan? = null
    private val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
        // Returning true on down lets GestureDetector keep tracking the gesture so that it can
        // report a long press.
        override fun onDown(event: MotionEvent): Boolean = true

        override fun onLongPress(event: MotionEvent?) {
            pressedSpan?.let { span ->
                if (span is LongClickableSpan) {
                    span.onLongClick()
                }
            }
        }
    }
    private val clickDetector = ClickDetector()
    private val gestureDetector: GestureDetector = GestureDetector(null, gestureListener)

    fun onTouchEvent(ev: MotionEvent, offsetX: Int, offsetY: Int): Boolean {
        gestureDetector.onTouchEvent(ev)
        clickDetector.registerEvent(ev, offsetX, offsetY)

        if (ev.action == MotionEvent.ACTION_DOWN) {
            pressedSpan = getClickableSpanInCoords(ev.x.toInt() - offsetX, ev.y.toInt() - offsetY)
            if (pressedSpan?.let {
                        if (it is LinkSpan) {
                            it.setPressed(true)
                            return@let true
                        }
                        false
                    } == true)
                container.invalidate()
        }

        // Read before the up or cancel branch clears pressedSpan, so the event that ends a press
        // still counts as handled.
        val result = pressedSpan != null

        if (ev.action == MotionEvent.ACTION_CANCEL || ev.action == MotionEvent.ACTION_UP) {
            pressedSpan?.let {
                // A click is sent only on an up, when the press stayed within 10dp and 500 ms, and
                // the up happened no more than 500 ms ago.
                if (it is LinkSpan && ev.action == MotionEvent.ACTION_UP && clickDetector.isValidAndActualClickEvent) it.onClick(null)
            }
            // Only a LinkSpan was marked pressed on down, so only a LinkSpan is unpressed and
            // redrawn here.
            pressedSpan?.let {
                if (it is LinkSpan) {
                    it.setPressed(false)
                    container.invalidate()
                    return@let
                }
            }
            pressedSpan = null
        }
        return result
    }

    private fun getClickableSpanInCoords(x: Int, y: Int): ClickableSpan? {
        // A negative offset means the point lies past the text of its line, so there is no span
        // there.
        val offset = getTextOffsetAt(x, y)
        if (offset < 0)
            return null

        val text = container.textSpanned
        if (text != null && text is Spanned) {
            // A zero-length range at the offset finds the spans that cover that character, and the
            // first one wins when several overlap.
            val spans = text.getSpans(offset, offset,
                    ClickableSpan::class.java)
            if (spans?.isNotEmpty() == true)
                return spans[0]
        }

        return null
    }

    private fun getTextOffsetAt(x: Int, y: Int): Int {
        val layout = container.textLayout ?: return -1
        val text = container.textSpanned ?: return -1

        val line = layout.getLineForVertical(y)
        var minX = layout.getPrimaryHorizontal(layout.getLineStart(line))

        // The far edge is the last visible character's position plus its width, or minus it for a
        // right-to-left character; for example, a character at x 90 that is 10 wide gives maxX
        // 100, so a touch at x 105 returns -1.
        var maxX = layout.getLineVisibleEnd(line).minus(1).let {
            if (it < 0) layout.getPrimaryHorizontal(0)
            else {
                val widths = FloatArray(1).apply { layout.paint.getTextWidths(text, it, it + 1, this) }
                layout.getPrimaryHorizontal(it) + if (layout.isRtlCharAt(it)) -1 * widths[0] else +1 * widths[0]
            }
        }

        // On right-to-left lines the line start can lie to the right of its end, so the two bounds
        // are swapped.
        if (minX > maxX) {
            val t = minX
            minX = maxX
            maxX = t
        }

        if (x < minX || x > maxX)
            return -1

        return layout.getOffsetForHorizontal(line, x.toFloat())
    }


    private class ClickDetector {
        private var downX: Float = 0f
        private var downY: Float = 0f
        private var downEventTime: Long = 0
        private var upX: Float = 0f
        private var upY: Float = 0f
        private var upEventTime: Long = 0
        private val maxDelta: Int = DimensUtil.dpToPx(10) //10dp in pixels
        private val maxTimeDelta: Int = 500//In Milliseconds

        fun registerEvent(event: MotionEvent, offsetX: Int, offsetY: Int) {
            if (event.action == MotionEvent.ACTION_DOWN) {
                downX = event.x - offsetX
                downY = event.y - offsetY
                downEventTime = SystemClock.elapsedRealtime()
            } else if (event.action == MotionEvent.ACTION_UP) {
                upX = event.x - offsetX
                upY = event.y - offsetY
                upEventTime = SystemClock.elapsedRealtime()
            }
        }

        /**
         * Down and up must lie within 10 dp of each other on each axis and within 500 ms; for
         * example, a down at 100 ms and an up at 550 ms passes.
         */
        val isValidClickEvent
            get() = abs(upX - downX) <= maxDelta && abs(upY - downY) <= maxDelta && abs(upEventTime - downEventTime) <= maxTimeDelta

        val isValidAndActualClickEvent
            get() = isValidClickEvent && abs(SystemClock.elapsedRealtime() - upEventTime) <= maxTimeDelta
    }
}
