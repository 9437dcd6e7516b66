/*
 * Sends one advanced command per slider gesture. The shared Ref trackingSlider is true while a
 * finger is on the seek bar. On release, the final progress goes to
 * MainActivity.sendSmartEntityCommand together with this listener's action string and the dialog's
 * widgets.
 */
package com.example.mdmagent

import android.view.View
import android.widget.SeekBar
import kotlin.jvm.internal.Ref

class SmartEntityTrackListener(
    private val trackingSlider: Ref.BooleanRef,
    private val action: String,
    private val mayControl: Ref.BooleanRef,
    private val dialog: android.app.AlertDialog,
    private val activity: MainActivity,
    private val serial: Ref.IntRef,
    private val powerSwitch: android.widget.Switch,
    private val stateText: android.widget.TextView,
    private val brightnessSlider: android.widget.SeekBar,
    private val colorTempSlider: android.widget.SeekBar,
    private val whitePresetButtons: List<Pair<android.widget.Button, Int>>,
    private val paletteButtons: List<View>,
    private val entityId: String,
    private val lastConfirmedPower: Ref.BooleanRef,
    private val actualColorInfo: android.widget.TextView,
    private val actualColorPreview: View,
    private val brightnessTitle: android.widget.TextView,
    private val colorTempTitle: android.widget.TextView,
    private val whiteTitle: android.widget.TextView,
    private val whitePresetLayout: android.widget.LinearLayout,
    private val colorTitle: android.widget.TextView,
    private val colorPalette: android.widget.LinearLayout,
    private val switchProgrammatic: Ref.BooleanRef
) : SeekBar.OnSeekBarChangeListener {
    override fun onStartTrackingTouch(seekBar: SeekBar) {
        // Stays raised for the whole drag; SmartEntityRefresh passes the same Ref to its periodic
        // load call.
        trackingSlider.element = true
    }

    /**
     * Intermediate positions send nothing, so dragging from 20 to 80 yields a single send with 80.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // Cleared before sending, so the send call already sees that no drag is in progress.
        trackingSlider.element = false
        MainActivity.sendSmartEntityCommand(mayControl, dialog, activity, serial, powerSwitch, stateText, brightnessSlider, colorTempSlider, whitePresetButtons, paletteButtons, entityId, lastConfirmedPower, actualColorInfo, actualColorPreview, brightnessTitle, colorTempTitle, whiteTitle, whitePresetLayout, colorTitle, colorPalette, trackingSlider, switchProgrammatic, action, seekBar.progress)
    }
}
