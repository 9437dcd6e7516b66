/*
 * Tests the entry states of MainActivity: the home screen of an enrolled device built from the
 * stub policy, the enrollment form refusing empty input, and the admin PIN flow that opens the
 * administration panel.
 */
package com.example.mdmagent

import android.app.AlertDialog
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun enrolledKiosk(): KioskManager {
        val context = TestDevice.ownedAndSetUp()
        // The test relies on these two preference entries, written synchronously before the
        // activity starts, to make the device count as enrolled without any sync.
        context.getSharedPreferences("mdm", 0).edit().putString("device_key", "k".repeat(48)).putString("server", "http://127.0.0.1:9").commit()
        return KioskManager(context).also { SyncJobService.savePolicy(it, JSONObject(File("stubs/policy.json").readText())) }
    }

    @Test
    fun homeScreenShowsHeaderAppsAndLinksOfTheStoredPolicy() {
        enrolledKiosk()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val texts = activity.window.decorView.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("Empfang-Tablet", "Profil: Empfang", "Browser", "Notizen", "Intranet", "Admin")))
        // texts() returns views in drawing order, so comparing indexes checks the order on screen,
        // not just presence.
        assertTrue("apps sorted by position", texts.indexOf("Browser") < texts.indexOf("Notizen"))
    }

    @Test
    fun unregisteredDeviceRefusesEmptyEnrollmentFields() {
        TestDevice.ownedAndSetUp()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.window.decorView.click("Registrieren")
        // Clicking with both fields left empty must set exactly this status text.
        assertEquals("Bitte Serveradresse und Enrollment-Token eingeben", activity.statusMessage)
    }

    @Test
    fun wrongAdminPinIsRefusedAndTheRightOneOpensThePanel() {
        val kiosk = enrolledKiosk()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A wrong PIN leaves admin mode off and reports through the status message.
        activity.submitAdminPin("1234")
        assertFalse(kiosk.isAdminMode())
        assertEquals("Falsche PIN", activity.statusMessage)

        activity.submitAdminPin("4711")
        // Idling runs work the PIN check posted to the main looper before the panel dialog is
        // looked up.
        ShadowLooper.idleMainLooper()
        assertTrue(kiosk.isAdminMode())
        val panel = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Administration", shadowOf(panel).title)
        assertTrue(shadowOf(panel).items.contains("Admin-Modus beenden"))
    }
}
