/*
 * Measures the window, view and inset-free area of a laid-out foreground activity and stores a
 * single JSON report in private preferences, replacing the previous one. capture must run after
 * layout, when the root view has a size; lastMeasurement reads the stored report back. Any failed
 * check or exception leaves the earlier report untouched.
 */
package com.example.mdmagent

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import org.json.JSONObject
import kotlin.math.roundToInt

/** Misst die Darstellungsfläche der Vordergrund-Activity und speichert die letzte Messung lokal. */
object DeviceDisplayReport {
    private const val PREFS = "waltrone_display_metrics"
    private const val REPORT_KEY = "last_foreground_measurement"

    /**
     * Erfasst Fenster-, View- und sichere Fläche samt Insets, Dichte und Schriftskalierung
     * und legt sie als JSON in den privaten SharedPreferences ab.
     */
    fun capture(activity: Activity, root: View) {
        // Before layout the root width or height is 0, so the call returns without storing
        // anything.
        if (root.width <= 0 || root.height <= 0 || activity.isFinishing || activity.isDestroyed) return
        try {
            val displayMetrics = activity.resources.displayMetrics
            val density = displayMetrics.density
            // A NaN, infinite or very small density stops the measurement.
            if (!density.isFinite() || density <= 0.2f) return
            val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val windowWidth: Int
            val windowHeight: Int
            // From API 30 the window bounds come from WindowManager; on older versions the root
            // view's size is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val bounds = windowManager.currentWindowMetrics.bounds
                windowWidth = bounds.width(); windowHeight = bounds.height()
            } else {
                windowWidth = root.width; windowHeight = root.height
            }
            // Windows under 240 px on either side are not recorded.
            if (windowWidth < 240 || windowHeight < 240) return

            val insets = root.rootWindowInsets
            val left: Int
            val top: Int
            val right: Int
            val bottom: Int
            val statusVisible: Boolean
            val navigationVisible: Boolean
            // From API 30 the system bar and display cutout insets are combined and bar visibility
            // is queried directly; older versions use the legacy system window insets and count a
            // bar as visible when its top or bottom inset is nonzero.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && insets != null) {
                val system = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
                left = system.left; top = system.top; right = system.right; bottom = system.bottom
                statusVisible = insets.isVisible(WindowInsets.Type.statusBars())
                navigationVisible = insets.isVisible(WindowInsets.Type.navigationBars())
            } else if (insets != null) {
                left = insets.systemWindowInsetLeft; top = insets.systemWindowInsetTop
                right = insets.systemWindowInsetRight; bottom = insets.systemWindowInsetBottom
                statusVisible = top > 0; navigationVisible = bottom > 0
            } else {
                left = 0; top = 0; right = 0; bottom = 0; statusVisible = false; navigationVisible = false
            }
            // coerceAtLeast(1) keeps the safe size positive when the insets exceed the window, and
            // a 1080×2400 window with top 80 and bottom 120 gives a safe area of 1080×2200.
            val safeWidth = (windowWidth - left - right).coerceAtLeast(1)
            val safeHeight = (windowHeight - top - bottom).coerceAtLeast(1)
            val configuration = activity.resources.configuration

            val report = JSONObject()
                .put("source", "foreground_activity")
                .put("measured_at_ms", System.currentTimeMillis())
                .put("window_width_px", windowWidth)
                .put("window_height_px", windowHeight)
                .put("view_width_px", root.width)
                .put("view_height_px", root.height)
                .put("safe_width_px", safeWidth)
                .put("safe_height_px", safeHeight)
                .put("layout_width_dp", configuration.screenWidthDp)
                .put("layout_height_dp", configuration.screenHeightDp)
                .put("density", (density * 1000f).roundToInt() / 1000.0)
                .put("font_scale", (configuration.fontScale * 1000f).roundToInt() / 1000.0)
                .put("orientation", if (windowWidth > windowHeight) "landscape" else "portrait")
                .put("status_visible", statusVisible)
                .put("navigation_visible", navigationVisible)
                .put("insets_px", JSONObject()
                    .put("left", left).put("top", top).put("right", right).put("bottom", bottom))

            // apply writes asynchronously and overwrites the single stored report.
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(REPORT_KEY, report.toString()).apply()
        } catch (_: Exception) {
            // Die Messung ist optional; Fehler werden ignoriert.
        }
    }

    /**
     * Returns null when no report is stored or the stored string fails to parse.
     */
    fun lastMeasurement(context: Context): JSONObject? {
        return try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(REPORT_KEY, null)?.let(::JSONObject)
        } catch (_: Exception) { null }
    }
}
