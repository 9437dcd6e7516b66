/*
 * Polls a smart entity's dialog every 15 seconds by handing all its widgets and shared Ref flags to
 * MainActivity.loadSmartEntityStatus. The Refs are shared with the dialog's listeners, such as
 * SmartEntityTrackListener, so each poll sees their latest values. The runnable reposts itself on
 * activity.handler, forming a chain that lives only as long as its guard holds.
 */
package com.example.mdmagent

import android.view.View
import kotlin.jvm.internal.Ref

class SmartEntityRefresh(
    private val dialog: android.app.AlertDialog,
    private val activity: MainActivity,
    private val serial: Ref.IntRef,
    private val mayControl: Ref.BooleanRef,
    private val powerSwitch: android.widget.Switch,
    private val brightnessSlider: android.widget.SeekBar,
    private val colorTempSlider: android.widget.SeekBar,
    private val whitePresetButtons: List<Pair<android.widget.Button, Int>>,
    private val paletteButtons: List<View>,
    private val entityId: String,
    private val stateText: android.widget.TextView,
    private val lastConfirmedPower: Ref.BooleanRef,
    private val actualColorInfo: android.widget.TextView,
    private val actualColorPreview: View,
    private val brightnessTitle: android.widget.TextView,
    private val colorTempTitle: android.widget.TextView,
    private val whiteTitle: android.widget.TextView,
    private val whitePresetLayout: android.widget.LinearLayout,
    private val colorTitle: android.widget.TextView,
    private val colorPalette: android.widget.LinearLayout,
    private val trackingSlider: Ref.BooleanRef,
    private val switchProgrammatic: Ref.BooleanRef
) : Runnable {
    override fun run() {
        // If any condition fails, the chain ends for good: a closed dialog, a destroyed activity,
        // kiosk mode off or admin mode on.
        if (dialog.isShowing && !activity.isDestroyed && activity.kiosk.isKioskEnabled() && !activity.kiosk.isAdminMode()) {
            MainActivity.loadSmartEntityStatus(serial, mayControl, powerSwitch, activity, brightnessSlider, colorTempSlider, whitePresetButtons, paletteButtons, entityId, dialog, stateText, lastConfirmedPower, actualColorInfo, actualColorPreview, brightnessTitle, colorTempTitle, whiteTitle, whitePresetLayout, colorTitle, colorPalette, trackingSlider, switchProgrammatic)
            // Rescheduling comes after the load call, so an exception thrown there also stops
            // polling.
            activity.handler.postDelayed(this, 15_000)
        }
    }
}
