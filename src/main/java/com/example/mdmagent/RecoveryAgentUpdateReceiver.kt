/*
 * Receives PackageInstaller status broadcasts for the agent update and passes each outcome to
 * RecoveryAgentUpdater. Success hands over to finishAfterPackageReplaced. A pending user action
 * launches the confirmation screen that the system supplies. Every other status is stored as a
 * rejection message.
 */
package com.example.mdmagent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

class RecoveryAgentUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Broadcasts with any other action, or with no intent, return without effect.
        if (intent == null || intent.action != "com.example.mdmagent.RECOVERY_AGENT_INSTALL_RESULT") return
        // A missing status defaults to STATUS_FAILURE, so it ends up in the rejection branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                RecoveryAgentUpdater.finishAfterPackageReplaced(context)
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                RecoveryAgentUpdater.saveStatus(context, "Android verlangt die Bestätigung des Agent-Updates am Gerät")
                // The system supplies its own confirmation activity that must be launched
                val confirm = try {
                    @Suppress("DEPRECATION")
                    when {
                        // API 33 and later use the typed lookup; older versions use the deprecated
                        // untyped one, and any exception becomes null.
                        Build.VERSION.SDK_INT >= 33 -> intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                        else -> intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    }
                } catch (e: Exception) {
                    null
                }
                if (confirm != null) {
                    try {
                        // NEW_TASK is required because a receiver context is not an activity.
                        context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (e: Exception) {
                        RecoveryAgentUpdater.saveStatus(context, "Android-Bestätigung konnte nicht geöffnet werden; Installation nicht abgeschlossen")
                    }
                } else {
                    RecoveryAgentUpdater.saveStatus(context, "Android konnte keine Installationsbestätigung bereitstellen")
                }
            }
            else -> RecoveryAgentUpdater.saveStatus(context, "Agent-Update durch Android abgelehnt: ${message.ifBlank { "Status $status" }}")
        }
    }
}
