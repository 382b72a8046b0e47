/*
 * Draws the agenda home-screen widget with Glance, picking how many events to list and whether to
 * show locations from the size Glance lays it out at. AgendaContent builds the tappable card: a
 * header with the date and two count badges, a divider, then a null, empty or event-list body.
 * Each listed event is drawn by EventRow as a colored dot, a time label, the title and an optional
 * location line. Every color except the friend accent, the danger red and each calendar dot has
 * separate light and dark values.
 */
package com.mitenor.app

import android.content.Intent

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/** Size buckets for the responsive layout of the agenda widget. */
internal val AGENDA_SIZES: Set<DpSize> = setOf(
    DpSize(146.dp, 146.dp),
    DpSize(146.dp, 220.dp),
    DpSize(146.dp, 294.dp),
    DpSize(220.dp, 146.dp),
    DpSize(220.dp, 220.dp),
    DpSize(220.dp, 294.dp),
)

@Composable
internal fun AgendaContent(data: WgtData?, agendaLaunchIntent: Intent) {
    val size = LocalSize.current
    // Height picks the row count: a 250 dp tall widget clears 220 but not 294, so it shows 5
    // events.
    val maxEvents = when {
        size.height >= 294.dp -> 7
        size.height >= 220.dp -> 5
        else -> 3
    }
    // Locations only appear at 220 dp width or more; narrower widgets keep each event to one line.
    val showLocation = size.width >= 220.dp

    // The two-argument ColorProvider takes a light-theme value first and a dark-theme value
    // second.
    val bgColor = ColorProvider(Color(0xFFFAFAFC), Color(0xFF1C1B28))
    val primaryCol = ColorProvider(Color(0xFF0F0E1A), Color(0xFFF0EFF8))
    val subtleCol = ColorProvider(Color(0xFF6B6880), Color(0xFF9B98B0))
    val friendCol = ColorProvider(Color(0xFF403FD1))
    val dangerCol = ColorProvider(Color(0xFFEF4444))
    val dividerCol = ColorProvider(Color(0x1A0F0E1A), Color(0x1AF0EFF8))

    // The clickable sits on the outer column, so a tap anywhere on the card starts the agenda
    // launch intent.
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(bgColor)
            .cornerRadius(20.dp)
            .padding(12.dp)
            .clickable(actionStartActivity(agendaLaunchIntent)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Header
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // defaultWeight lets the date take the width the badges leave over, so the badges stay
            // at the right edge.
            Text(
                text = widgetHeaderDate(),
                style = TextStyle(color = primaryCol, fontSize = 13.sp, fontWeight = FontWeight.Bold),
                maxLines = 1,
                modifier = GlanceModifier.defaultWeight(),
            )
            // With no data both counts fall back to 0, which hides both badges.
            val pendingCount = data?.pendingFriendRequestCount ?: 0
            val friendCount = data?.friendEventCount ?: 0
            if (pendingCount > 0) {
                Text(
                    text = "⚠ $pendingCount",
                    style = TextStyle(color = dangerCol, fontSize = 11.sp),
                    maxLines = 1,
                )
                // The gap is added only when both badges are shown.
                if (friendCount > 0) {
                    Spacer(GlanceModifier.width(6.dp))
                }
            }
            if (friendCount > 0) {
                Text(
                    text = "● $friendCount",
                    style = TextStyle(color = friendCol, fontSize = 11.sp),
                    maxLines = 1,
                )
            }
        }

        Spacer(GlanceModifier.height(6.dp))
        Box(
            modifier = GlanceModifier.fillMaxWidth().height(1.dp).background(dividerCol)
        ) {}
        Spacer(GlanceModifier.height(6.dp))

        // Null is tested first, so the later branches can read data's fields as non-null.
        when {
            data == null -> {
                Text(
                    text = "Tap to open Mitenor",
                    style = TextStyle(color = subtleCol, fontSize = 13.sp),
                )
            }
            data.events.isEmpty() -> {
                Text(
                    text = "No upcoming events",
                    style = TextStyle(color = subtleCol, fontSize = 13.sp),
                )
            }
            else -> {
                // take returns every event when there are fewer than maxEvents.
                val shown = data.events.take(maxEvents)
                // Glance keeps at most ten children in a container, so the rows are grouped.
                Column(modifier = GlanceModifier.fillMaxWidth()) {
                    shown.forEachIndexed { i, event ->
                        Column(modifier = GlanceModifier.fillMaxWidth()) {
                            // Each row after the first gets a 5 dp gap above it, inside its own
                            // group.
                            if (i > 0) Spacer(GlanceModifier.height(5.dp))
                            EventRow(event, data.timezone, primaryCol, subtleCol, showLocation)
                        }
                    }
                }
                // With 9 events and room for 5, this gives "+4 more"; take never returns more than
                // the list holds, so the result is never negative.
                val remaining = data.events.size - shown.size
                if (remaining > 0) {
                    Spacer(GlanceModifier.height(4.dp))
                    Text(
                        text = "+$remaining more",
                        style = TextStyle(color = subtleCol, fontSize = 11.sp),
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

@Composable
private fun EventRow(
    event: WgtEvent,
    timezone: String,
    primaryCol: ColorProvider,
    subtleCol: ColorProvider,
    showLocation: Boolean,
) {
    // Falls back to the accent color when the calendar color can't be parsed
    val dotColor = try {
        // Any exception from parsing, for example a malformed or unsupported color string, lands
        // in the catch below.
        Color(android.graphics.Color.parseColor(event.calendarColor))
    } catch (_: Exception) {
        Color(0xFF403FD1)
    }
    Row(
        modifier = GlanceModifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = GlanceModifier
                .size(8.dp)
                .cornerRadius(4.dp)
                .background(ColorProvider(dotColor))
                .padding(top = 3.dp)
        ) {}
        Spacer(GlanceModifier.width(5.dp))
        // The text column takes the width left after the 8 dp dot and its 5 dp gap.
        Column(modifier = GlanceModifier.defaultWeight()) {
            Row(modifier = GlanceModifier.fillMaxWidth()) {
                Text(
                    text = eventTimeLabel(event.start, event.allDay, timezone),
                    style = TextStyle(color = subtleCol, fontSize = 11.sp),
                    maxLines = 1,
                )
                Spacer(GlanceModifier.width(5.dp))
                // The title's weight keeps the time label at full width while a long title is cut
                // to one line.
                Text(
                    text = event.title,
                    style = TextStyle(color = primaryCol, fontSize = 13.sp),
                    maxLines = 1,
                    modifier = GlanceModifier.defaultWeight(),
                )
            }
            // A location line needs the wider layout and a non-blank value; the negated
            // isNullOrBlank check also lets location pass as non-null text.
            if (showLocation && !event.location.isNullOrBlank()) {
                Text(
                    text = event.location,
                    style = TextStyle(color = subtleCol, fontSize = 11.sp),
                    maxLines = 1,
                )
            }
        }
    }
}
