/*
 * Connects the system's app-widget broadcasts to Glance, which renders them through
 * CountdownWidget.
 */
package com.mitenor.app

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class CountdownWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = CountdownWidget()
}
