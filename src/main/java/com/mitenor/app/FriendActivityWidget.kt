/*
 * Glance widget that loads WgtData on each update and renders FriendActivityContent for every size
 * in FRIEND_SIZES, so that a tap opens MainActivity.
 */
package com.mitenor.app

import android.content.Context
import android.content.Intent
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

class FriendActivityWidget : GlanceAppWidget() {

    override val sizeMode = SizeMode.Responsive(FRIEND_SIZES)

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val data = WgtData.load(context)
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from the widget's non-activity context, and
            // CLEAR_TOP closes activities stacked above an existing MainActivity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        provideContent {
            FriendActivityContent(data = data, launchIntent = intent)
        }
    }
}
