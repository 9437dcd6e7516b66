/*
 * Whether Android's own first-run setup has finished: the device is provisioned and the user
 * completed the setup wizard. snapshot reads both flags once, with a short text for the info screen.
 */
package com.example.mdmagent

import android.content.Context
import android.provider.Settings

object AndroidSetupState {
    data class Snapshot(val complete: Boolean, val description: String)

    fun snapshot(context: Context): Snapshot {
        val resolver = context.contentResolver
        val provisioned = runCatching { Settings.Global.getInt(resolver, Settings.Global.DEVICE_PROVISIONED, 0) == 1 }.getOrDefault(false)
        val userSetup = runCatching { Settings.Secure.getInt(resolver, "user_setup_complete", 0) == 1 }.getOrDefault(false)
        val description = when {
            provisioned && userSetup -> "Gerät eingerichtet"
            !provisioned -> "Gerät noch nicht bereitgestellt"
            else -> "Einrichtungsassistent nicht abgeschlossen"
        }
        return Snapshot(provisioned && userSetup, description)
    }

    fun isComplete(context: Context): Boolean = snapshot(context).complete
}
