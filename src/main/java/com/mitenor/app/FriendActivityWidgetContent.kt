/*
 * Draws the body of a friend-activity home-screen widget with Glance: a title and divider, then a
 * hint when data is null, "All quiet" when there is nothing to report, or rows for pending friend
 * requests, this week's friend events and upcoming birthdays. The birthday list is cut to a length
 * chosen from the current widget width, and FRIEND_SIZES lines up with that choice. Tapping
 * anywhere on the card launches the passed-in intent.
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

/**
 * Widths of 146 and 220 dp fall on either side of the 220 dp breakpoint in FriendActivityContent,
 * so a 146-wide size shows two birthdays and a 220-wide one shows four.
 */
internal val FRIEND_SIZES: Set<DpSize> = setOf(
    DpSize(146.dp, 146.dp),
    DpSize(220.dp, 146.dp),
    DpSize(146.dp, 220.dp),
    DpSize(220.dp, 220.dp)
)

@Composable
internal fun FriendActivityContent(data: WgtData?, launchIntent: Intent) {
    // Wide widgets list up to four birthdays, narrow ones two
    val max = if (LocalSize.current.width >= 220.dp) 4 else 2

    // Day/night color pairs
    val backgroundColor = DayNightColorProvider(ComposeColor(0xFFFAFAFC), ComposeColor(0xFF1C1B28))
    val textPrimary     = DayNightColorProvider(ComposeColor(0xFF0F0E1A), ComposeColor(0xFFF0EFF8))
    val textSubtle      = DayNightColorProvider(ComposeColor(0xFF6B6880), ComposeColor(0xFF9B98B0))
    // The accent and danger colors are single values, the same in light and dark themes.
    val friendColor     = ColorProvider(ComposeColor(0xFF403FD1))
    val dangerColor     = ColorProvider(ComposeColor(0xFFEF4444))
    // The divider uses the primary text colors at a low alpha, so it stays faint in both themes.
    val dividerColor    = DayNightColorProvider(ComposeColor(0x1A0F0E1A), ComposeColor(0x1AF0EFF8))

    // The click action sits on the outer column, so a tap anywhere opens launchIntent, in the null
    // and quiet states as well.
    Column(
        modifier = GlanceModifier.fillMaxSize().background(backgroundColor).cornerRadius(20.dp).padding(12.dp)
            .clickable(actionStartActivity(launchIntent)),
        verticalAlignment = Alignment.Top,
    ) {
        Text("Friends", style = TextStyle(color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold), maxLines = 1)
        Spacer(GlanceModifier.height(6.dp))
        // A 1 dp tall box with a filled background draws the divider line.
        Box(modifier = GlanceModifier.fillMaxWidth().height(1.dp).background(dividerColor)) {}
        Spacer(GlanceModifier.height(6.dp))
        // return@Column leaves only this column's content lambda, so the title and divider above
        // stay visible.
        if (data == null) {
            Text("Tap to open Mitenor", style = TextStyle(color = textSubtle, fontSize = 13.sp))
            return@Column
        }
        val pendingFriendRequestCount = data.pendingFriendRequestCount
        val friendEventCount = data.friendEventCount
        val upcomingBirthdays = data.upcomingBirthdays.take(max)
        // This check runs after trimming, which can only shorten the birthday list, never empty a
        // non-empty one, because max is at least two.
        val quiet = pendingFriendRequestCount == 0 && friendEventCount == 0 && upcomingBirthdays.isEmpty()
        if (quiet) {
            Text("All quiet", style = TextStyle(color = textSubtle, fontSize = 13.sp))
            return@Column
        }
        // Glance keeps at most ten children in a container, so the rows are grouped.
        Column(modifier = GlanceModifier.fillMaxWidth()) {
            if (pendingFriendRequestCount > 0) {
                Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = GlanceModifier.size(8.dp).cornerRadius(4.dp).background(dangerColor)) {}
                    Spacer(GlanceModifier.width(6.dp))
                    val sb = StringBuilder()
                    sb.append(pendingFriendRequestCount)
                    sb.append(" friend request")
                    // The plural suffix is added for counts above one: a count of 1 gives "1
                    // friend request", and 3 gives "3 friend requests".
                    sb.append(if (pendingFriendRequestCount > 1) "s" else "")
                    val msg = sb.toString()
                    Text(msg, style = TextStyle(color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold), maxLines = 1)
                }
                Spacer(GlanceModifier.height(5.dp))
            }
            if (friendEventCount > 0) {
                Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = GlanceModifier.size(8.dp).cornerRadius(4.dp).background(friendColor)) {}
                    Spacer(GlanceModifier.width(6.dp))
                    val sb = StringBuilder()
                    sb.append(friendEventCount)
                    sb.append(" friend event")
                    // With a count of 2 this builds "2 friend events this week".
                    sb.append(if (friendEventCount > 1) "s" else "")
                    sb.append(" this week")
                    val msg = sb.toString()
                    Text(msg, style = TextStyle(color = textPrimary, fontSize = 13.sp), maxLines = 1)
                }
                // The gap is added only when birthday rows follow, so nothing trails this row.
                if (!upcomingBirthdays.isEmpty()) {
                    Spacer(GlanceModifier.height(5.dp))
                }
            }
            // Birthday rows get their own column: four rows plus three spacers make seven
            // children, within the ten-child limit.
            Column(modifier = GlanceModifier.fillMaxWidth()) {
                var index = 0
                for (birthday in upcomingBirthdays) {
                    if (index > 0) {
                        Spacer(GlanceModifier.height(4.dp))
                    }
                    // Falls back to the accent blue when the stored color can't be parsed
                    val dotColor = try {
                        // Color.parseColor throws IllegalArgumentException for strings it can't
                        // read, such as an unknown color name or a malformed hex value.
                        ComposeColor(Color.parseColor(birthday.color))
                    } catch (e: Exception) {
                        ComposeColor(0xFF403FD1)
                    }
                    // A daysUntil of 0 reads "Today!", 1 reads "Tomorrow", and 5 becomes "in 5d".
                    val days = when (birthday.daysUntil) {
                        0 -> "Today!"
                        1 -> "Tomorrow"
                        else -> "in ${birthday.daysUntil}d"
                    }
                    Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Box(modifier = GlanceModifier.size(8.dp).cornerRadius(4.dp).background(ColorProvider(dotColor))) {}
                        Spacer(GlanceModifier.width(6.dp))
                        val displayName = birthday.displayName
                        // defaultWeight lets the name take the width left over, which pushes the
                        // days label to the right edge.
                        Text(displayName, modifier = GlanceModifier.defaultWeight(), style = TextStyle(color = textPrimary, fontSize = 12.sp), maxLines = 1)
                        // A birthday due today gets red, bold text; later ones use the subtext color.
                        Text(days, style = TextStyle(color = if (birthday.daysUntil == 0) dangerColor else textSubtle, fontSize = 11.sp, fontWeight = if (birthday.daysUntil == 0) FontWeight.Bold else null), maxLines = 1)
                    }
                    index++
                }
            }
        }
    }
}
