/*
 * Extends the stock Capacitor StatusBar plugin so the window background and navigation bar follow
 * the configured or requested color, and the navigation bar icon style follows the status bar's.
 * load, setStyle and setBackgroundColor queue tasks onto the main thread through the bridge. The
 * companion's static functions take the plugin explicitly and run its private helpers:
 * applyBackground, synchronizeNavigationStyle and the stock setBackgroundColor.
 */
package com.mitenor.app

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import androidx.core.view.WindowInsetsControllerCompat
import com.capacitorjs.plugins.statusbar.StatusBarPlugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.util.WebColor
import java.util.Locale

/**
 * Stock StatusBar plugin that additionally paints the configured background
 * color behind the window and navigation bar, and keeps the navigation bar
 * style in sync with the status bar style.
 */
@CapacitorPlugin(name = "StatusBar")
class MitenorStatusBarPlugin : StatusBarPlugin() {

    private fun synchronizeNavigationStyle() {
        activity.window.let {
            val decorView = it.decorView
            val insetsController = WindowInsetsControllerCompat(it, decorView)
            // Copies the light status bar appearance to the navigation bar, so dark icons on one
            // mean dark icons on the other.
            insetsController.isAppearanceLightNavigationBars = insetsController.isAppearanceLightStatusBars
        }
    }

    public override fun handleOnConfigurationChanged(newConfig: Configuration) {
        super.handleOnConfigurationChanged(newConfig)
        // Runs after the stock handler so the navigation bar follows whatever status bar
        // appearance the configuration change left in place.
        synchronizeNavigationStyle()
    }

    private fun applyBackground(colorString: String?) {
        // A null color, or one that WebColor cannot parse after uppercasing, leaves the window
        // unchanged.
        val colorString = colorString ?: return
        val parsed = try {
            WebColor.parseColor(colorString.uppercase(Locale.ROOT))
        } catch (e: IllegalArgumentException) {
            return
        }
        activity.window.setBackgroundDrawable(ColorDrawable(parsed))
        activity.window.setNavigationBarColor(
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Color.BLACK
            } else {
                parsed
            }
        )
    }

    @PluginMethod
    override fun setStyle(call: PluginCall) {
        super.setStyle(call)
        // Queued only after the stock setStyle has run.
        bridge.executeOnMainThread(StatusBarTask(1, this))
    }

    override fun load() {
        super.load()
        bridge.executeOnMainThread(StatusBarTask(0, this))
    }

    @PluginMethod
    override fun setBackgroundColor(call: PluginCall) {
        // The stock handler is not called here; the queued task receives the call instead.
        bridge.executeOnMainThread(PluginCallTask(this, call, 1))
    }

    /**
     * Exposes super.setBackgroundColor to the companion, which cannot call super itself.
     */
    private fun stockSetBackgroundColor(call: PluginCall) = super.setBackgroundColor(call)

    companion object {
        @JvmStatic
        fun applyConfiguredStyle(plugin: MitenorStatusBarPlugin) = with(plugin) {
            applyBackground(config.getString("backgroundColor", null))
            synchronizeNavigationStyle()
        }

        @JvmStatic
        fun followStatusBarStyle(plugin: MitenorStatusBarPlugin) = with(plugin) { synchronizeNavigationStyle() }

        @JvmStatic
        fun applyBackgroundColor(plugin: MitenorStatusBarPlugin, call: PluginCall) = with(plugin) {
            applyBackground(call.getString("color", null))
            stockSetBackgroundColor(call)
        }
    }
}
