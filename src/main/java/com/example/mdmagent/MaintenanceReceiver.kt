/*
 * Alarm at the end of a maintenance session (KioskManager.scheduleMaintenanceAlarm). The alarm is
 * not exact, so a session that still runs is left alone; an ended one is closed through
 * endMaintenanceMode, which reapplies the kiosk policy and brings the kiosk back.
 */
package com.example.mdmagent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class MaintenanceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.example.mdmagent.END_MAINTENANCE") return
        val kiosk = KioskManager(context.applicationContext)
        if (kiosk.isMaintenanceMode() && kiosk.maintenanceRemainingSeconds() > 0L) return
        kiosk.endMaintenanceMode()
    }
}
