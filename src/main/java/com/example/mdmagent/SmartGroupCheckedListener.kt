/*
 * Relays every check change of a group switch to MainActivity.onGroupSwitchChanged, along with
 * the dialog, handler, pump and mutable Ref holders captured at construction, so the call sees
 * their current values when the switch is clicked.
 */
package com.example.mdmagent

import android.widget.CompoundButton
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref

class SmartGroupCheckedListener(
    private val switchProgrammatic: Ref.BooleanRef,
    private val dialog: android.app.AlertDialog,
    private val activity: MainActivity,
    private val groupStatusGeneration: Ref.IntRef,
    private val pending: LinkedHashMap<String, GroupAction>,
    private val handler: android.os.Handler,
    private val pump: SmartTilesGroupPump
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        MainActivity.onGroupSwitchChanged(switchProgrammatic, dialog, activity, groupStatusGeneration, pending, handler, pump, button, isChecked)
    }
}
