/*
 * Checks that TimeAgo.isYesterday answers correctly when its cached yesterday calendar is out of
 * date.
 */
package cat.face.android.util

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

class TimeAgoTest {
    @Test
    fun yesterdayMovesOnPastMidnight() {
        // As a first call made the day before left it
        TimeAgo::class.java.getDeclaredField("yesterdayCalendar").apply { isAccessible = true }
            .set(null, Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -2) })
        // daysAgo gives the time that many days before now; one day ago must count as yesterday
        // and two days ago must not, so the stale cache has to be replaced.
        fun daysAgo(days: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -days) }.timeInMillis

        assertTrue(TimeAgo.isYesterday(daysAgo(1)))
        assertFalse(TimeAgo.isYesterday(daysAgo(2)))
    }
}
