/*
 * Draws a compact month calendar for a Glance app widget. MiniCalendarContent reads the rendered
 * widget size to pick font sizes and resolves a time zone from the optional WgtData. It then asks
 * buildMonthGrid for the weeks and lays them out under a month title and weekday initials, as rows
 * of equal-width cells. Each cell is drawn by DayCell, which highlights today and puts a colored
 * dot on current-month days that have events. A tap anywhere starts the given launch intent.
 */
package com.mitenor.app

import android.content.Intent

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.TextUnit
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
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

// ── Compact widget sizes ────────────────────────────────────────────
internal val CALENDAR_SIZES = run {
    // Two square sizes, the larger of which matches the 294 dp width threshold MiniCalendarContent
    // uses for bigger fonts.
    val small  = DpSize(220.dp, 220.dp)
    val medium = DpSize(294.dp, 294.dp)
    setOf(small, medium)
}

// ── Shared content composable ───────────────────────────────────────
@Composable
internal fun MiniCalendarContent(
    data: WgtData?,
    launchIntent: Intent,
) {
    val size = LocalSize.current
    // At 220 dp the fonts are 10/11/9 sp for cells, header and weekdays, and at 294 dp or wider
    // they are 12/13/10 sp.
    val isWide = size.width >= 294.dp

    val cellFontSize  = if (isWide) 12.sp else 10.sp
    val hdrFontSize   = if (isWide) 13.sp else 11.sp
    val dowFontSize   = if (isWide)  10.sp  else  9.sp

    // Day/night color pairs
    val backgroundColor = ColorProvider(day = Color(0xFFFAFAFC), night = Color(0xFF1C1B28))
    val textPrimary     = ColorProvider(day = Color(0xFF0F0E1A), night = Color(0xFFF0EFF8))
    val textSubtle      = ColorProvider(day = Color(0xFFAAAAAA), night = Color(0xFF555555))
    val textDim         = ColorProvider(day = Color(0xFFCCCCCC), night = Color(0xFF444444))
    // The accent is a plain Color because DayCell uses it for both today's circle and the dot
    // fallback, unchanged between day and night.
    val accentColor     = Color(0xFF403FD1)

    // With no data, the month label and grid use UTC and no events are shown.
    val timeZone = data?.timezone ?: "UTC"
    val monthLabel = currentMonthYear(timeZone)
    val eventsList: List<WgtEvent> = data?.events ?: emptyList()

    // Each inner list becomes one Row of equally weighted cells, so dates line up under the seven
    // labels only when a week holds seven days.
    val weeks = buildMonthGrid(eventsList, timeZone)

    // The whole card is one click target because the cells have no actions of their own.
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(backgroundColor)
            .cornerRadius(20.dp)
            .padding(10.dp)
            .clickable(actionStartActivity(launchIntent)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // ── Month header ────────────────────────────────────────────
        Text(
            text = monthLabel,
            style = TextStyle(
                color = textPrimary,
                fontSize = hdrFontSize,
                fontWeight = FontWeight.Bold,
            ),
            maxLines = 1,
        )
        Spacer(modifier = GlanceModifier.height(6.dp))

        // ── Day-of-week labels ──────────────────────────────────────
        Row(modifier = GlanceModifier.fillMaxWidth()) {
            // Labels start on Sunday, so the grid's weeks must use the same order for dates to sit
            // under the right letter.
            for (dow in listOf("S", "M", "T", "W", "T", "F", "S")) {
                Box(
                    modifier = GlanceModifier.defaultWeight(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = dow,
                        style = TextStyle(
                            color = textSubtle,
                            fontSize = dowFontSize,
                            fontWeight = FontWeight.Bold,
                        ),
                        maxLines = 1,
                    )
                }
            }
        }
        Spacer(modifier = GlanceModifier.height(2.dp))

        // ── Calendar rows ───────────────────────────────────────────
        for (week in weeks) {
            Row(modifier = GlanceModifier.fillMaxWidth()) {
                for (day in week) {
                    Box(
                        modifier = GlanceModifier.defaultWeight(),
                        contentAlignment = Alignment.Center,
                    ) {
                        DayCell(
                            day = day,
                            accent = accentColor,
                            textPrimary = textPrimary,
                            textDim = textDim,
                            cellFontSize = cellFontSize,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one date as a 20 dp number box, with the box filled as an accent circle for today,
 * followed by either an event dot or a spacer of equal height.
 */
@Composable
private fun DayCell(
    day: CalDay,
    accent: Color,
    textPrimary: ColorProvider,
    textDim: ColorProvider,
    cellFontSize: TextUnit,
) {
    // Dot color: first event's color, falling back to the accent
    val dotColor = day.eventColors.firstOrNull()?.let { hex ->
        try { Color(android.graphics.Color.parseColor(hex)) } catch (_: Exception) { accent }
    } ?: accent

    Column(
        modifier = GlanceModifier.padding(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = if (day.isToday) {
                // A 10 dp radius on a 20 dp box makes a full circle.
                GlanceModifier.size(20.dp)
                    .cornerRadius(10.dp)
                    .background(accent)
            } else {
                GlanceModifier.size(20.dp)
            },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = day.dayOfMonth.toString(),
                style = TextStyle(
                    color = if (day.isToday) {
                        // White stays readable on the accent circle in both themes.
                        ColorProvider(Color.White)
                    } else if (day.isCurrentMonth) {
                        textPrimary
                    } else {
                        textDim
                    },
                    fontSize = cellFontSize,
                ),
                maxLines = 1,
            )
        }
        // Only the first event color is used, and a string that parseColor rejects draws the
        // accent instead. Days outside the month get no dot.
        if (day.eventColors.isNotEmpty() && day.isCurrentMonth) {
            Spacer(modifier = GlanceModifier.height(1.dp))
            Box(
                modifier = GlanceModifier
                    .size(4.dp)
                    .cornerRadius(2.dp)
                    .background(dotColor)
            ) {}
        } else {
            // 5 dp equals the 1 dp spacer plus the 4 dp dot, which keeps every cell the same
            // height.
            Spacer(modifier = GlanceModifier.height(5.dp))
        }
    }
}
