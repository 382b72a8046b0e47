/*
 * Supplies a Glance app widget whose content is built from data loaded by WgtData and an intent
 * targeting MainActivity, both handed to CountdownContent.
 */
package com.mitenor.app

import android.content.Context
import android.content.Intent
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

class CountdownWidget : GlanceAppWidget() {
    override val sizeMode: SizeMode = SizeMode.Responsive(COUNTDOWN_SIZES)

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Loaded once before provideContent, so recompositions reuse this snapshot rather than
        // re-reading storage.
        val data = WgtData.load(context)
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        provideContent { CountdownContent(data, intent) }
    }
}
