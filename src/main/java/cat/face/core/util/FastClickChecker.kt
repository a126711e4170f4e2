package cat.face.core.util

import android.os.SystemClock

/**
 * Reports a click as fast when it comes less than MIN_INTERVAL ms after the last accepted one.
 */
class FastClickChecker private constructor() {
    private var lastClickTime = 0L

    fun isFastClick(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (lastClickTime != 0L && now - lastClickTime < MIN_INTERVAL) {
            return true
        }
        lastClickTime = now
        return false
    }

    companion object {
        private const val MIN_INTERVAL = 500L
        private val instance = FastClickChecker()

        fun getInstance(): FastClickChecker = instance
    }
}
