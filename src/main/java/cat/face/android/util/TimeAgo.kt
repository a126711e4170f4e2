/*
 * Formats a timestamp as a short age label. Today's times show as HH:mm and yesterday as a string
 * resource. Older times show as whole days, weeks, months or years with a short unit string. The
 * formatter and the calendar used for the timestamp are kept per thread, since SimpleDateFormat
 * and Calendar hold mutable state.
 */
package cat.face.android.util

import android.annotation.SuppressLint
import android.text.format.DateUtils
import cat.face.android.FaceCatApp
import cat.face.android.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object TimeAgo {

    private val TIME_FORMATTER = TimeFormatHolder()
    private val CALENDAR = CalendarHolder()
    private var yesterdayCalendar: Calendar? = null

    private class TimeFormatHolder: ThreadLocal<SimpleDateFormat>() {

        override fun initialValue() = createFormatter()

        @SuppressLint("SimpleDateFormat")
        private fun createFormatter(): SimpleDateFormat = SimpleDateFormat("HH:mm")
    }

    private class CalendarHolder: ThreadLocal<Calendar>() {
        override fun initialValue() = createCalendar()
        private fun createCalendar() = Calendar.getInstance()
    }

    /**
     * Compares the year and day of year with a calendar set one day before now. That calendar is
     * built anew on each call, so yesterday moves on at midnight.
     */
    fun isYesterday(millis: Long): Boolean {
        yesterdayCalendar = Calendar.getInstance().apply {
            timeInMillis = System.currentTimeMillis()
            add(Calendar.DAY_OF_YEAR, -1)
        }

        // The per-thread calendar is overwritten with the timestamp, so it carries no value
        // between calls.
        val current = CALENDAR.get()
        current.timeInMillis = millis
        return yesterdayCalendar!![Calendar.YEAR] == current[Calendar.YEAR] &&
            yesterdayCalendar!![Calendar.DAY_OF_YEAR] == current[Calendar.DAY_OF_YEAR]
    }

    fun isLessThanWeek(millis: Long): Boolean {
        // Seven days in milliseconds: 604,800,000.
        return System.currentTimeMillis() - millis < 7L * 24L * 60L * 60L * 1000L
    }

    fun isLessThanMonth(millis: Long): Boolean {
        // 2,588,544,000 ms is about 29.96 days.
        return System.currentTimeMillis() - millis < 2588544000L
    }

    fun isLessThanYear(millis: Long): Boolean {
        // 31,536,000,000 ms is exactly 365 days.
        return System.currentTimeMillis() - millis < 31536000000L
    }

    fun dateToString(time: Long): String {
        return when {
            // Branches are tried in order, so each later branch only sees times the earlier ones
            // rejected.
            DateUtils.isToday(time) ->
                TimeAgo.dateTimeToTime(time)

            TimeAgo.isYesterday(time) ->
                FaceCatApp.instance().getString(R.string.yesterday)

            // Integer division truncates: a time 3.9 days ago shows as 3 with the day unit.
            TimeAgo.isLessThanWeek(time) ->
                ((System.currentTimeMillis() - time) / DateUtils.DAY_IN_MILLIS).toString() + FaceCatApp.instance().getString(R.string.day_short)

            TimeAgo.isLessThanMonth(time) ->
                ((System.currentTimeMillis() - time) / DateUtils.WEEK_IN_MILLIS).toString() + FaceCatApp.instance().getString(R.string.week_short)

            TimeAgo.isLessThanYear(time) ->
                ((System.currentTimeMillis() - time) / 2588544000).toString() + FaceCatApp.instance().getString(R.string.month_short)

            else ->
                ((System.currentTimeMillis() - time) / 31536000000).toString() + FaceCatApp.instance().getString(R.string.year_short)
        }
    }

    /**
     * HH:mm is a 24-hour clock in the default time zone, e.g. 09:05 or 21:40.
     */
    fun dateTimeToTime(time: Long): String = TIME_FORMATTER.get().format(Date(time))
}
