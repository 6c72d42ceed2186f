package com.fennotra.news.model

import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.SortedSet

/**
 * A tutoring request (the filter, then the chosen tutor) or, for a booked appointment, its
 * details. length holds minutes. date holds "yyyy-MM-dd" days. startTime holds "HH:mm" times, or
 * full "yyyy-MM-dd'T'HH:mm:ss" starts (a booked or chosen slot; a date entry may be one too, as
 * only its first 10 characters are read). Booking sends startTime.first() as the start, so set
 * it to the full start before booking.
 */
class TutorAppointmentDataModel : Serializable {
    var length: SortedSet<Int>? = null
    var date: SortedSet<String>? = null
    var startTime: SortedSet<String>? = null
    // The focus label shown; slug is the same focus as the server knows it.
    var focus: String? = null
    var slug: String? = null
    var topic: String? = null
    var tutor: Tutor? = null

    /**
     * The first date as e.g. "Monday, March 4". Throws ParseException when there is none or it is
     * not a date.
     */
    @Throws(ParseException::class)
    fun generateSummaryDate(): String {
        val first = date?.firstOrNull() ?: throw ParseException("no date", 0)
        return format(LONG_DATE, parseDate(first))
    }

    /**
     * Every date as e.g. "Monday, March 4", one per line; an unreadable one is shown as sent.
     * Null when there are no dates.
     */
    fun generateConfirmationDate(): String? {
        val dates = date
        if (dates.isNullOrEmpty()) {
            return null
        }
        return dates.joinToString("\n") { readable(it, LONG_DATE, ::parseDate) }
    }

    /**
     * The first start time as e.g. "3:30 PM". Throws ParseException when there is none or it is
     * not a time.
     */
    @Throws(ParseException::class)
    fun generateConfirmationStartTime(): String {
        val first = startTime?.firstOrNull() ?: throw ParseException("no start time", 0)
        return format(TIME_12, parseTime(first))
    }

    /** E.g. "30 minutes" or "30, 60 minutes"; empty without lengths. */
    fun generateReadableLength(): String {
        val lengths = length
        return if (lengths.isNullOrEmpty()) "" else lengths.joinToString(", ") + " minutes"
    }

    /** E.g. "Mon, Mar 4; Tue, Mar 5"; empty without dates. */
    fun generateReadableDates(): String =
        date.orEmpty().joinToString("; ") { readable(it, SHORT_DATE, ::parseDate) }

    /** E.g. "9:00 AM, 3:30 PM"; empty without start times. */
    fun generateReadableStartTimes(): String =
        startTime.orEmpty().joinToString(", ") { readable(it, TIME_12, ::parseTime) }

    /** Minutes, comma separated, e.g. "30,60"; empty without lengths. */
    fun generateRequestLength(): String = length.orEmpty().joinToString(",")

    /**
     * The distinct days of the week of the dates, Monday first, as lowercase English
     * abbreviations, e.g. "mon,wed"; unreadable dates are left out. Empty without dates.
     */
    fun generateRequestDates(): String {
        val days = sortedSetOf<Int>()
        for (d in date.orEmpty()) {
            try {
                val cal = Calendar.getInstance()
                cal.time = parseDate(d)
                // Calendar counts Sunday as 1; shift so Monday is 0 and Sunday 6.
                days.add((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7)
            } catch (e: ParseException) {
                // left out
            }
        }
        return days.joinToString(",") { DAYS[it] }
    }

    /**
     * The start times as "HH:mm", comma separated, e.g. "09:00,15:30"; unreadable ones are left
     * out. Null without start times.
     */
    fun generateRequestStartTimes(): String? {
        val times = startTime
        if (times.isNullOrEmpty()) {
            return null
        }
        return times.mapNotNull {
            try {
                format(TIME_24, parseTime(it))
            } catch (e: ParseException) {
                null
            }
        }.distinct().joinToString(",")
    }

    private fun readable(value: String, pattern: String, parse: (String) -> Date): String =
        try {
            format(pattern, parse(value))
        } catch (e: ParseException) {
            value
        }

    companion object {
        private const val DATE = "yyyy-MM-dd"
        private const val DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss"
        private const val TIME_24 = "HH:mm"
        private const val TIME_12 = "h:mm a"
        private const val LONG_DATE = "EEEE, MMMM d"
        private const val SHORT_DATE = "EEE, MMM d"
        private val DAYS = arrayOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")

        // Parsing is strict and in the device's time zone, like the appointment times.
        @Throws(ParseException::class)
        private fun parseDate(value: String): Date = parser(DATE).parse(value.take(DATE.length))

        @Throws(ParseException::class)
        private fun parseTime(value: String): Date =
            if (value.contains('T')) parser(DATE_TIME).parse(value) else parser(TIME_24).parse(value)

        private fun parser(pattern: String): SimpleDateFormat =
            SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }

        private fun format(pattern: String, date: Date): String =
            SimpleDateFormat(pattern, Locale.getDefault()).format(date)
    }
}
