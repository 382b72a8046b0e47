/*
 * Checks the widget label helpers in the Asia/Tokyo zone. eventTimeLabel and eventContextLabel
 * format an instant in the zone named by the data rather than by the instant's own offset.
 * countdownLabel turns the time until an event's start into short text, and buildMonthGrid lays a
 * month out as weeks of seven days. today is read once in that zone, so every expected date agrees
 * with the dates the helpers compute.
 */
package com.mitenor.app

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WidgetLabelsTest {
    private val zone = ZoneId.of("Asia/Tokyo")
    private val today = LocalDate.now(zone)

    /**
     * Gives an ISO offset date-time at minute 30 of the given hour. For example, hour 9 becomes
     * 09:30 with Tokyo's +09:00 offset.
     */
    private fun at(date: LocalDate, hour: Int) = date.atTime(hour, 30).atZone(zone).toOffsetDateTime().toString()

    private fun event(start: String, color: String = "#ff0000") = WgtEvent("e", "Event", start, start, false, color, null)

    @Test
    fun timeAndContextLabelsUseTheDataTimezone() {
        // 01:30 in Tokyo is the evening before in UTC; the label shows Tokyo's time.
        val utc = today.atTime(1, 30).atZone(zone).withZoneSameInstant(ZoneId.of("UTC")).toOffsetDateTime().toString()
        assertEquals("01:30", eventTimeLabel(utc, false, zone.id))
        assertEquals("All day", eventTimeLabel(today.toString(), true, zone.id))
        assertTrue(eventTimeLabel(at(today.plusDays(3), 9), false, zone.id).endsWith(" 09:30"))
        assertEquals("", eventTimeLabel("10 o clock please", false, zone.id))
        assertEquals("Today · 01:30", eventContextLabel(utc, false, zone.id))
        assertEquals("Tomorrow · All day", eventContextLabel(today.plusDays(1).toString(), true, zone.id))
        assertEquals("Mon, Jan 5 · All day", eventContextLabel("2026-01-05", true, zone.id))
    }

    @Test
    fun countdownLabels() {
        // The extra 20 seconds is a margin. It keeps the time that passes before countdownLabel
        // reads the clock from pushing the gap below the whole number of minutes being tested.
        fun inMinutes(minutes: Long) = countdownLabel(event(Instant.now().plus(minutes, ChronoUnit.MINUTES).plusSeconds(20).toString()))
        assertEquals("", countdownLabel(null))
        assertEquals("Now", inMinutes(-10))
        assertEquals("in 45m", inMinutes(45))
        assertEquals("in 3h 5m", inMinutes(185))
        assertEquals("in 3h", inMinutes(180))
        assertEquals("in 2d", inMinutes(2 * 24 * 60 + 5))
    }

    @Test
    fun monthGridStartsOnSundayWithTodayAndEventDots() {
        val weeks = buildMonthGrid(listOf(event(at(today, 12), "#00ff00"), event(at(today.plusMonths(2), 12))), zone.id)
        val days = weeks.flatten()
        assertTrue(weeks.all { it.size == 7 })
        val first = today.withDayOfMonth(1)
        // Counts the days shown before the 1st in a Sunday-first week. DayOfWeek runs from
        // Monday=1 to Sunday=7, so % 7 maps Sunday to 0 and Wednesday to 3.
        val lead = first.dayOfWeek.value % 7
        assertEquals(first.with(java.time.temporal.TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY)).dayOfMonth, days[0].dayOfMonth)
        assertEquals(today.lengthOfMonth(), days.count { it.isCurrentMonth })
        assertTrue(days.take(lead).none { it.isCurrentMonth })
        val marked = days.single { it.isToday }
        assertEquals(today.dayOfMonth, marked.dayOfMonth)
        assertEquals(listOf("#00ff00"), marked.eventColors)
        // Only today's event marks a day. The event two months ahead falls outside any grid built
        // for the current month.
        assertEquals(1, days.count { it.eventColors.isNotEmpty() })
    }
}
