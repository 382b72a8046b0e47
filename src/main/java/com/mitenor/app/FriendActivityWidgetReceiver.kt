/*
 * Registers FriendActivityWidget as the Glance widget this app-widget broadcast receiver serves.
 */
package com.mitenor.app

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class FriendActivityWidgetReceiver : GlanceAppWidgetReceiver() {

    override val glanceAppWidget: GlanceAppWidget = FriendActivityWidget()
}
