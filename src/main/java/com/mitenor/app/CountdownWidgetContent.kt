/*
 * Renders the countdown home-screen widget in Glance. It takes the loaded widget data, picks a
 * title, a countdown label and an optional time-context line for the next event, and tints a side
 * bar with the event's calendar colour. These sit in a rounded card that opens the launch intent
 * when tapped. The layout reads the host size from LocalSize, hiding the context line on narrow
 * widgets and giving the title a second line instead.
 */
package com.mitenor.app

import android.content.Intent
import android.graphics.Color
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.color.ColorProvider as DayNightColorProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

// Sizes the countdown layout responds to.
internal val COUNTDOWN_SIZES = setOf(
    DpSize(146.dp, 72.dp),
    DpSize(146.dp, 146.dp),
    DpSize(220.dp, 72.dp),
    DpSize(220.dp, 146.dp),
)

// Row with a calendar-coloured accent bar and a column of title, optional
// time context and countdown label; tapping opens the launch intent.
@Composable
internal fun CountdownContent(data: WgtData?, launchIntent: Intent) {
    val size = LocalSize.current
    val isWide = size.width >= 220.dp // widths below 220dp drop the context line
    // Day/night pairs switch with the system theme, while the label colour and the default bar
    // colour stay the same in both.
    val rootBg = DayNightColorProvider(day = ComposeColor(0xFFFAFAFC), night = ComposeColor(0xFF1C1B28))
    val textPrimary = DayNightColorProvider(day = ComposeColor(0xFF0F0E1A), night = ComposeColor(0xFFF0EFF8))
    val textSubtle = DayNightColorProvider(day = ComposeColor(0xFF6B6880), night = ComposeColor(0xFF9B98B0))
    val accentText = ColorProvider(ComposeColor(0xFF403FD1))
    // Starts as the default and is replaced below only when an event exists.
    var accent = ComposeColor(0xFF403FD1)
    val event = data?.nextEvent
    // Event title first, then "Mitenor" when nothing was loaded, then "Nothing upcoming" when data
    // has no next event.
    val titleText = event?.title ?: if (data == null) "Mitenor" else "Nothing upcoming"
    val labelText = countdownLabel(event)
    // The `!!` cannot fail here: a non-null event can only come from data?.nextEvent, so data is
    // non-null too. With no event, the context is an empty string.
    val contextText = event?.let { eventContextLabel(it.start, it.allDay, data!!.timezone) }.orEmpty()

    // Calendar colour, falling back to the default accent when it is missing or unparseable
    if (event != null) {
        // Color.parseColor throws on malformed colour strings, and the catch turns that into null
        // so the widget still renders.
        val argb = event.calendarColor.let {
            try { ComposeColor(Color.parseColor(it)) } catch (e: Exception) { null }
        }
        accent = argb ?: ComposeColor(0xFF403FD1)
    }

    Box(
        modifier = GlanceModifier.fillMaxSize().background(rootBg).cornerRadius(20.dp)
            .clickable(
                actionStartActivity(
                    launchIntent,
                )
            ),
    ) {
        Row(modifier = GlanceModifier.fillMaxSize()) {
            Box(modifier = GlanceModifier.width(4.dp).fillMaxHeight().background(ColorProvider(accent))) {
                Spacer(GlanceModifier.fillMaxSize())
            }
            // defaultWeight lets the text column take all the width left after the 4dp accent bar.
            Column(
                modifier = GlanceModifier.defaultWeight().padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = titleText,
                    style = TextStyle(color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold),
                    maxLines = if (isWide) 1 else 2,
                )
                // At a 146dp width the context is skipped even when the event has one.
                if (isWide && contextText.isNotEmpty()) {
                    Spacer(GlanceModifier.width(0.dp).height(2.dp))
                    Text(
                        text = contextText,
                        style = TextStyle(color = textSubtle, fontSize = 12.sp),
                        maxLines = 1,
                    )
                }
                Spacer(GlanceModifier.width(0.dp).height(2.dp))
                // The countdown label uses the fixed accent colour, not the calendar colour used
                // by the bar.
                Text(
                    text = labelText,
                    style = TextStyle(color = accentText, fontSize = 12.sp, fontWeight = FontWeight.Bold),
                    maxLines = 1,
                )
            }
        }
    }
}
