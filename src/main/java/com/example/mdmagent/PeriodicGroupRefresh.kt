/*
 * Re-reads a group's power state every 15 seconds while its dialog is showing, via
 * MainActivity.refreshGroupPowerSwitch.
 */
package com.example.mdmagent

import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref

class PeriodicGroupRefresh(
    private val dialog: android.app.AlertDialog,
    private val inFlight: Ref.BooleanRef,
    private val pending: LinkedHashMap<String, GroupAction>,
    private val uiHandler: android.os.Handler,
    private val groupStatusGeneration: Ref.IntRef,
    private val activity: MainActivity,
    private val members: List<String>,
    private val groupSwitch: android.widget.Switch,
    private val lastConfirmedSwitch: Ref.BooleanRef,
    private val hint: android.widget.TextView,
    private val switchProgrammatic: Ref.BooleanRef
) : Runnable {
    override fun run() {
        if (!dialog.isShowing) {
            return
        }

        // Skipped while a request is in flight or actions wait in pending, so the refresh never
        // runs over outstanding group actions.
        if (!inFlight.element && pending.isEmpty()) {
            MainActivity.refreshGroupPowerSwitch(groupStatusGeneration, activity, members, dialog, groupSwitch, lastConfirmedSwitch, hint, switchProgrammatic)
        }

        // Reposted even when the refresh was skipped; only a closed dialog ends the chain.
        uiHandler.postDelayed(this, 15_000)
    }
}
