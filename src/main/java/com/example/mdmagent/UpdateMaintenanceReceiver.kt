/*
 * Alarm at the start of the system-update window: moves the update automation one step on, which
 * opens the update maintenance screen when an update waits, and asks for a sync.
 */
package com.example.mdmagent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class UpdateMaintenanceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        KioskManager(context.applicationContext).reconcileSystemUpdateAutomation()
        SyncJobService.scheduleImmediate(context.applicationContext)
    }
}
