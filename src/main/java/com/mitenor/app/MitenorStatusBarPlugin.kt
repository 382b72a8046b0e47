package com.mitenor.app

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import com.capacitorjs.plugins.statusbar.StatusBarPlugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import j1.j2
import j1.k2_2
import j1.l2_2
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
            val decorViewController = y7.c_2(decorView)
            val insetsController: a5.i_2 = when {
                // The insets controller type depends on API level: R and up, O through Q, and
                // older.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                    l2_2(it.insetsController, decorViewController).apply {
                        this.m = it
                    }
                }
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                    k2_2(it, decorViewController)
                }
                else -> {
                    j2(it, decorViewController)
                }
            }
            insetsController.r(insetsController.o())
        }
    }

    public override fun handleOnConfigurationChanged(newConfig: Configuration) {
        super.handleOnConfigurationChanged(newConfig)
        // Runs after the stock handler so the navigation style follows the status bar after a
        // configuration change.
        synchronizeNavigationStyle()
    }

    private fun applyBackground(colorString: String?) {
        val colorString = colorString ?: return
        val parsed = try {
            // Uppercased with Locale.ROOT so parsing does not depend on the device locale.
            f.e_2.b0(colorString.uppercase(Locale.ROOT))
        } catch (e: IllegalArgumentException) {
            // An unparseable color leaves the window and navigation bar unchanged.
            return
        }
        activity.window.setBackgroundDrawable(ColorDrawable(parsed))
        activity.window.setNavigationBarColor(
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Below O the navigation bar stays black, because dark navigation icons only exist
                // from O onward. A light color would hide the light icons.
                Color.BLACK
            } else {
                parsed
            }
        )
    }

    @PluginMethod
    override fun setStyle(call: PluginCall) {
        super.setStyle(call)
        // Runs after super.setStyle so the navigation bar copies the style just set.
        bridge.b { synchronizeNavigationStyle() }
    }

    override fun load() {
        super.load()
        bridge.b {
            applyBackground(config.getString("backgroundColor", null))
            synchronizeNavigationStyle()
        }
    }

    @PluginMethod
    override fun setBackgroundColor(call: PluginCall) {
        bridge.b {
            applyBackground(call.getString("color", null))
            // The window and navigation bar background is painted before the stock status bar
            // handling.
            super.setBackgroundColor(call)
        }
    }
}
