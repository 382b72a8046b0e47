package com.mitenor.app

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

// Labels and the month grid the widgets draw. Event times are ISO strings: a date for all-day
// events, else a date-time with an offset; they are shown in the data's timezone.

private fun zone(timezone: String): ZoneId = try { ZoneId.of(timezone) } catch (_: Exception) { ZoneId.of("UTC") }

private fun startDate(start: String, zone: ZoneId): LocalDate =
    if (start.length == 10) LocalDate.parse(start) else zoned(start, zone).toLocalDate()

private fun zoned(time: String, zone: ZoneId): ZonedDateTime =
    OffsetDateTime.parse(time).atZoneSameInstant(zone)

private fun dayWord(date: LocalDate, zone: ZoneId): String {
    val today = LocalDate.now(zone)
    return when (date) {
        today -> "Today"
        today.plusDays(1) -> "Tomorrow"
        else -> date.format(DateTimeFormatter.ofPattern("EEE, MMM d", Locale.US))
    }
}

/** Today's date for the agenda header, e.g. "Thu, Dec 17". */
internal fun widgetHeaderDate(): String =
    LocalDate.now().format(DateTimeFormatter.ofPattern("EEE, MMM d", Locale.US))

/** "All day", the time for today's events, else the weekday and time. */
internal fun eventTimeLabel(start: String, allDay: Boolean, timezone: String): String = try {
    val zone = zone(timezone)
    if (allDay || start.length == 10) {
        "All day"
    } else {
        val time = zoned(start, zone)
        val pattern = if (time.toLocalDate() == LocalDate.now(zone)) "HH:mm" else "EEE HH:mm"
        time.format(DateTimeFormatter.ofPattern(pattern, Locale.US))
    }
} catch (_: Exception) {
    ""
}

/** The day and time of an event, e.g. "Tomorrow · 10:00" or "Mon, Jan 5 · All day". */
internal fun eventContextLabel(start: String, allDay: Boolean, timezone: String): String = try {
    val zone = zone(timezone)
    val time = if (allDay || start.length == 10) "All day"
    else zoned(start, zone).format(DateTimeFormatter.ofPattern("HH:mm", Locale.US))
    "${dayWord(startDate(start, zone), zone)} · $time"
} catch (_: Exception) {
    ""
}

/** Time left until the event: "Now" once it started, else "in 45m", "in 3h 5m" or "in 2d". */
internal fun countdownLabel(event: WgtEvent?): String {
    event ?: return ""
    return try {
        val start = if (event.start.length == 10) LocalDate.parse(event.start).atStartOfDay(ZoneId.of("UTC")).toInstant()
        else Instant.from(OffsetDateTime.parse(event.start))
        val minutes = ChronoUnit.MINUTES.between(Instant.now(), start)
        when {
            minutes <= 0 -> "Now"
            minutes < 60 -> "in ${minutes}m"
            minutes < 24 * 60 -> if (minutes % 60 == 0L) "in ${minutes / 60}h" else "in ${minutes / 60}h ${minutes % 60}m"
            else -> "in ${minutes / (24 * 60)}d"
        }
    } catch (_: Exception) {
        ""
    }
}

/** The current month in the timezone, e.g. "December 2026". */
internal fun currentMonthYear(timezone: String): String =
    LocalDate.now(zone(timezone)).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US))

/** Whole weeks, Sunday first, around the current month, each day with its events' colours. */
internal fun buildMonthGrid(events: List<WgtEvent>, timezone: String): List<List<CalDay>> {
    val zone = zone(timezone)
    val today = LocalDate.now(zone)
    val first = today.withDayOfMonth(1)
    val colors = HashMap<LocalDate, MutableList<String>>()
    for (event in events) {
        val date = try { startDate(event.start, zone) } catch (_: Exception) { continue }
        colors.getOrPut(date) { mutableListOf() }.add(event.calendarColor)
    }
    // getValue() % 7 counts from Sunday: Sunday 0, Monday 1, … Saturday 6.
    var day = first.minusDays((first.dayOfWeek.value % 7).toLong())
    val weeks = mutableListOf<List<CalDay>>()
    while (day <= first.plusMonths(1).minusDays(1)) {
        weeks += (0 until 7).map {
            val date = day.plusDays(it.toLong())
            CalDay(date.dayOfMonth, date.month == first.month, date == today, colors[date].orEmpty())
        }
        day = day.plusDays(7)
    }
    return weeks
}
