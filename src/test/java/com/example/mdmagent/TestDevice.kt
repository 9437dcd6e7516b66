/*
 * Builds a Robolectric application context where this app is device owner and setup is marked
 * finished, optionally also enrolled with a stub server. enrolled reuses ownedAndSetUp, so
 * enrollment always runs after those flags are set.
 */
package com.example.mdmagent

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A Robolectric device on which this app is device owner and Android setup has finished. */
object TestDevice {
    fun ownedAndSetUp(): Context {
        val context = RuntimeEnvironment.getApplication()
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        shadowOf(dpm).setDeviceOwner(ComponentName(context, MdmDeviceAdminReceiver::class.java))
        // Both the global provisioned flag and the secure user-setup flag are written, so each
        // counts as complete.
        Settings.Global.putInt(context.contentResolver, Settings.Global.DEVICE_PROVISIONED, 1)
        Settings.Secure.putInt(context.contentResolver, "user_setup_complete", 1)
        return context
    }

    fun enrolled(server: StubServer): Context {
        val context = ownedAndSetUp()
        // Enrollment uses the stub server's own url and token.
        AgentClient(context).enroll(server.url, server.token)
        return context
    }
}
