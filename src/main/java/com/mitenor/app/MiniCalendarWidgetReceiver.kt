/*
 * Registers MiniCalendarWidget as the Glance widget this broadcast receiver serves.
 */
package com.mitenor.app

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class MiniCalendarWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = MiniCalendarWidget()
}
