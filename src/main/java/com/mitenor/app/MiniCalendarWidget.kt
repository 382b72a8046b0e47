/*
 * A Glance widget that loads WgtData and composes MiniCalendarContent, offering the responsive
 * sizes in CALENDAR_SIZES.
 */
package com.mitenor.app

import android.content.Context
import android.content.Intent

import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

class MiniCalendarWidget : GlanceAppWidget() {

    override val sizeMode = SizeMode.Responsive(CALENDAR_SIZES)

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val data = WgtData.load(context)
        val launchIntent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP
            // closes activities above an existing MainActivity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        provideContent { MiniCalendarContent(data, launchIntent) }
    }
}
