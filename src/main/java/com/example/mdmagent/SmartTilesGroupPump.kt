package com.example.mdmagent

import android.app.AlertDialog
import android.os.Handler
import android.os.SystemClock
import android.widget.Switch
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import java.util.LinkedHashMap

class SmartTilesGroupPump(
    private val inFlight: Ref.BooleanRef,
    private val dialog: AlertDialog,
    private val activity: MainActivity,
    private val lastStart: Ref.LongRef,
    private val uiHandler: Handler,
    private val pending: LinkedHashMap<String, GroupAction>,
    private val hint: TextView,
    private val groupId: String?,
    private val refreshGroupLater: Runnable,
    private val refreshGroupAgain: Runnable,
    private val lastConfirmedSwitch: Ref.BooleanRef,
    private val switchProgrammatic: Ref.BooleanRef,
    private val groupSwitch: Switch
) : Runnable {

    override fun run() {
        if (inFlight.element || !dialog.isShowing || activity.isDestroyed || activity.isFinishing || !activity.kiosk.isKioskEnabled() || activity.kiosk.isAdminMode()) {
            return
        }
        val elapsed = SystemClock.elapsedRealtime() - lastStart.element
        // Mindestabstand zwischen zwei Gruppenbefehlen
        if (elapsed < 1700L) {
            uiHandler.postDelayed(this, 1700L - elapsed)
            return
        }
        val (commandKey, action) = pending.entries.firstOrNull() ?: return
        pending.remove(commandKey)
        inFlight.element = true
        lastStart.element = SystemClock.elapsedRealtime()
        hint.text = "Gruppenbefehl wird gesendet …"
        activity.smartControlExecutor.execute {
            val result: Result<JSONObject> = try {
                Result.success(
                    activity.client.smartControlGroupCommand(
                        groupId!!,
                        action.action,
                        action.level,
                        action.rgb,
                        action.kelvin
                    )
                )
            } catch (error: Exception) {
                Result.failure(error)
            }
            activity.runOnUiThread {
                inFlight.element = false
                if (dialog.isShowing && !activity.isDestroyed) {
                    hint.text = result.fold(
                        onSuccess = {
                            "Befehl gesendet · Status wird aktualisiert"
                        },
                        onFailure = { error ->
                            "Nicht ausgeführt: ${error.message ?: "Keine Verbindung"}"
                        }
                    )
                    if (result.isSuccess) {
                        MainActivity.setGroupPowerSwitch(
                            switchProgrammatic,
                            groupSwitch,
                            action.action != "off"
                        )
                        activity.refreshSmartEntities()
                        uiHandler.removeCallbacks(refreshGroupLater)
                        uiHandler.removeCallbacks(refreshGroupAgain)
                        uiHandler.postDelayed(refreshGroupLater, 700L)
                        uiHandler.postDelayed(refreshGroupAgain, 2700L)
                    } else {
                        MainActivity.setGroupPowerSwitch(
                            switchProgrammatic,
                            groupSwitch,
                            lastConfirmedSwitch.element
                        )
                        uiHandler.removeCallbacks(refreshGroupLater)
                        uiHandler.postDelayed(refreshGroupLater, 700L)
                    }
                    uiHandler.post(this)
                }
            }
        }
    }
}
