package com.example.mdmagent

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent

class MdmDeviceAdminReceiver : DeviceAdminReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        ProvisioningStore.capture(context, intent)
        super.onReceive(context, intent)
        if (intent.action == ACTION_PROFILE_PROVISIONING_COMPLETE) {
            SyncJobService.scheduleProvisioningFinalize(context)
        }
    }

    override fun onSystemUpdatePending(context: Context, intent: Intent, receivedTime: Long) {
        super.onSystemUpdatePending(context, intent, receivedTime)
        try {
            KioskManager(context.applicationContext).noteSystemUpdatePending(receivedTime)
        } catch (_: Exception) {
            // Fehler beim Vermerken ignorieren; die Synchronisierung wird trotzdem angestoßen.
        }
        SyncJobService.scheduleImmediate(context.applicationContext)
    }
}
