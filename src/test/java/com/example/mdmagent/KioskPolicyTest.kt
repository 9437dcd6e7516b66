/*
 * Checks how a policy saved from stubs/policy.json becomes KioskManager settings and device-owner
 * lock-task packages. It also checks how the admin PIN locks after repeated failures.
 */
package com.example.mdmagent

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KioskPolicyTest {
    /**
     * Read again for each test, because JUnit creates a new instance per test method, so the put
     * calls below do not carry over to other tests.
     */
    private val policy = JSONObject(File("stubs/policy.json").readText())

    @Test
    fun savedPolicyBecomesStoredSettingsAndLockTaskPackages() {
        val context = TestDevice.ownedAndSetUp()
        val kiosk = KioskManager(context)
        // Values out of range on purpose: the assertions expect 12 columns to come back as 8 and
        // the unknown size "dp:20" to come back as "normal".
        SyncJobService.savePolicy(kiosk, policy.put("launcher_columns", 12).put("launcher_icon_size", "dp:20"))
        kiosk.applyDevicePolicy()

        assertTrue(kiosk.isKioskEnabled())
        assertEquals(8, kiosk.launcherColumns())
        assertEquals("normal", kiosk.launcherIconSize())
        assertEquals(listOf("com.example.browser", "com.example.notes"), kiosk.allowedApps().map { it.packageName })
        assertEquals("https://intranet.example.org", kiosk.webLinks().single().url)
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val packages = dpm.getLockTaskPackages(ComponentName(context, MdmDeviceAdminReceiver::class.java)).toSet()
        // The app's own package joins the two allowed apps in the lock-task list.
        assertEquals(setOf(context.packageName, "com.example.browser", "com.example.notes"), packages)
    }

    @Test
    fun disabledKioskReleasesLockTaskPackages() {
        val context = TestDevice.ownedAndSetUp()
        val kiosk = KioskManager(context)
        SyncJobService.savePolicy(kiosk, policy)
        // No applyDevicePolicy call follows: the test expects that saving a disabled policy
        // releases the lock-task packages on its own.
        SyncJobService.savePolicy(kiosk, policy.put("kiosk_enabled", false))

        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        assertFalse(kiosk.isKioskEnabled())
        assertEquals(0, dpm.getLockTaskPackages(ComponentName(context, MdmDeviceAdminReceiver::class.java)).size)
    }

    @Test
    fun adminPinLocksAfterFiveWrongEntries() {
        val kiosk = KioskManager(TestDevice.ownedAndSetUp())
        SyncJobService.savePolicy(kiosk, policy)
        // Four wrong PINs are refused without a lockout. The fifth starts a wait of 1 to 60
        // seconds, and during it even 4711, which the test treats as the right PIN, is refused.
        repeat(4) { assertFalse(kiosk.enterAdminMode("0000")) }
        assertEquals(0, kiosk.adminPinRetryAfterSeconds())
        assertFalse(kiosk.enterAdminMode("0000"))
        assertTrue(kiosk.adminPinRetryAfterSeconds() in 1..60)
        assertFalse("right PIN refused while locked", kiosk.enterAdminMode("4711"))
    }
}
