/*
 * Renders the Glance widgets off-screen at given sizes and checks which texts appear, using
 * payload as the data written to WidgetCache. texts composes a widget to RemoteViews at a DpSize,
 * applies them into a FrameLayout and gathers the text of each visible TextView depth-first.
 * Assertions that use an index therefore depend on layout order as well as content. emptyStates
 * checks the widgets before any data is written and again with an empty events list.
 * tapOpensTheApp clicks the first view that has a click listener and expects MainActivity to
 * start.
 */
package com.mitenor.app

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.compose
import org.robolectric.RuntimeEnvironment
import host.AppHost
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WidgetsTest : AppHost() {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val zone = ZoneId.of("America/New_York")

    /** Nine events from tomorrow at 10:00 in New York, two requests, one friend event, three birthdays. */
    private fun payload(events: Int = 9) = JSONObject()
        .put("timezone", zone.id)
        .put("events", JSONArray((0 until events).map { i ->
            val start = LocalDate.now(zone).plusDays(1L + i).atTime(10, 0).atZone(zone)
            JSONObject().put("id", "e$i").put("title", "Event $i").put("location", "Room $i")
                .put("start", start.withZoneSameInstant(ZoneOffset.UTC).toOffsetDateTime().toString())
                .put("end", start.plusHours(1).toOffsetDateTime().toString())
        }))
        .put("pendingFriendRequestCount", 2).put("friendEventCount", 1)
        .put("upcomingBirthdays", JSONArray(listOf(0 to "Ann", 1 to "Bo", 5 to "Cy").map { (days, name) ->
            JSONObject().put("displayName", name).put("daysUntil", days)
        }))
        .toString()

    private fun texts(widget: GlanceAppWidget, width: Int, height: Int): List<String> = runBlocking {
        val views = widget.compose(context, size = DpSize(width.dp, height.dp))
        val root = views.apply(context, FrameLayout(context))
        val texts = mutableListOf<String>()
        fun collect(view: View) {
            if (view is TextView && view.visibility == View.VISIBLE) texts += view.text.toString()
            if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(root)
        texts
    }

    @Test
    fun agendaShowsEventsByHeightAndLocationsWhenWide() {
        WidgetCache.write(context, payload())
        val small = texts(AgendaWidget(), 146, 146)
        // At 146 by 146 dp three events fit, and 9 minus 3 gives +6 more. At a height of 220 five
        // fit (+4 more), and at 294 seven fit (+2 more).
        assertTrue(small.containsAll(listOf("Event 0", "Event 2", "+6 more", "⚠ 2", "● 1")))
        // The narrow layout shows no location. Room 0 is expected only once the widget is 220 dp
        // wide.
        assertFalse(small.contains("Event 3") || small.contains("Room 0"))
        assertTrue(small.any { it.endsWith("10:00") })
        assertTrue(texts(AgendaWidget(), 146, 220).containsAll(listOf("Event 4", "+4 more")))
        val tallWide = texts(AgendaWidget(), 220, 294)
        assertTrue(tallWide.containsAll(listOf("Event 6", "+2 more", "Room 0")))
    }

    @Test
    fun countdownShowsTheNextEvent() {
        WidgetCache.write(context, payload())
        val shown = texts(CountdownWidget(), 220, 72)
        assertEquals("Event 0", shown[0])
        assertEquals("Tomorrow · 10:00", shown[1])
        // The first event is tomorrow at 10:00, which is about 10 to 34 hours away depending on
        // when the test runs. The pattern therefore accepts either an hours form or, past a day,
        // in 1d.
        assertTrue(shown[2].matches(Regex("in \\d+h( \\d+m)?|in 1d")))
    }

    @Test
    fun miniCalendarShowsTheMonthAndToday() {
        WidgetCache.write(context, payload())
        val shown = texts(MiniCalendarWidget(), 220, 220)
        assertEquals(currentMonthYear(zone.id), shown[0])
        assertTrue(shown.contains(LocalDate.now(zone).dayOfMonth.toString()))
    }

    @Test
    fun friendActivityShowsRowsAndBirthdaysByWidth() {
        WidgetCache.write(context, payload())
        val narrow = texts(FriendActivityWidget(), 146, 146)
        // At 146 dp wide the expected birthday texts are Ann's Today! and Bo's Tomorrow, without
        // Cy's in 5d. Widening to 220 dp adds in 5d.
        assertTrue(narrow.containsAll(listOf("Friends", "2 friend requests", "1 friend event this week", "Today!", "Tomorrow")))
        assertFalse(narrow.contains("in 5d"))
        assertTrue(texts(FriendActivityWidget(), 220, 146).contains("in 5d"))
    }

    @Test
    fun emptyStates() {
        // Without cached data, the countdown shows the app name and the other widgets show a
        // prompt to open the app. With data but no events, they show empty-list texts instead.
        assertTrue(texts(AgendaWidget(), 146, 146).contains("Tap to open Mitenor"))
        assertEquals("Mitenor", texts(CountdownWidget(), 146, 72)[0])
        assertTrue(texts(FriendActivityWidget(), 146, 146).contains("Tap to open Mitenor"))
        WidgetCache.write(context, payload(events = 0))
        assertTrue(texts(AgendaWidget(), 146, 146).contains("No upcoming events"))
        assertEquals("Nothing upcoming", texts(CountdownWidget(), 146, 72)[0])
    }

    @Test
    fun tapOpensTheApp() = runBlocking {
        val root = AgendaWidget().compose(context, size = DpSize(146.dp, 146.dp)).apply(context, FrameLayout(context))
        // Searches depth-first for the first view with a click listener. The !! fails the test if
        // no such view is found.
        fun clickable(view: View): View? = if (view.hasOnClickListeners()) view
            else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { clickable(group.getChildAt(it)) } }
        clickable(root)!!.performClick()
        // Robolectric records activities started from the application instead of launching them,
        // so the started intent can be read back.
        val started = shadowOf(context as android.app.Application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
    }
}
