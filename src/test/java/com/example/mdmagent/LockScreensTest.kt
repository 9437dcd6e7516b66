/*
 * Tests the screens that block the home screen: the user lock with its PIN, the end of maintenance
 * and a central notice. Each test sets up the state through the app's own code and checks which
 * activity was started. It then builds that activity itself, because Robolectric only records
 * started activities without launching them, and works its views.
 */
package com.example.mdmagent

import android.content.Intent
import android.util.Base64
import android.widget.EditText
import android.view.View
import android.view.ViewGroup
import java.io.File
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LockScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Each call sets up an owned device and saves the stub policy through the same path a sync
     * uses.
     */
    private fun kiosk() = KioskManager(TestDevice.ownedAndSetUp()).also {
        SyncJobService.savePolicy(it, JSONObject(File("stubs/policy.json").readText()))
    }

    /**
     * Returns the first EditText found depth-first, or null when the tree has none.
     */
    private fun pinField(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { pinField(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun userLockShowsItsScreenAndOnlyTheRightPinReleasesIt() {
        val kiosk = kiosk()
        val salt = "bG9jay1zYWx0".toByteArray()
        // PBKDF2-HMAC-SHA256 of PIN 2468 with 10 000 iterations and a 256-bit key. The lock
        // receives the same salt and iteration count in Base64, so only a PIN that derives this
        // hash should unlock it.
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec("2468".toCharArray(), salt, 10_000, 256)).encoded
        kiosk.activateUserLock(Base64.encodeToString(salt, Base64.NO_WRAP), Base64.encodeToString(hash, Base64.NO_WRAP), 10_000)
        assertEquals(UserLockActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        val lock = Robolectric.buildActivity(UserLockActivity::class.java).setup().get()
        val root = lock.window.decorView
        pinField(root)!!.setText("1111")
        root.click("Entsperren")
        assertTrue(kiosk.isUserLockActive())
        // A wrong PIN keeps the lock active and shows an error text instead of finishing the
        // screen.
        assertTrue(root.texts().contains("Falsche PIN"))
        pinField(root)!!.setText("2468")
        root.click("Entsperren")
        assertFalse(kiosk.isUserLockActive())
        assertTrue(lock.isFinishing)
    }

    @Test
    fun maintenanceReceiverEndsExpiredMaintenanceAndRelocksTheKiosk() {
        val kiosk = kiosk()
        // commit writes synchronously, so the receiver below reads an end time one second in the
        // past from the "mdm" preferences.
        app.getSharedPreferences("mdm", 0).edit().putBoolean("maintenance_active", true)
            .putLong("maintenance_until", System.currentTimeMillis() - 1000L).commit()
        // Clears earlier launches, so the assertion below sees only the activity the receiver
        // starts.
        shadowOf(app).clearNextStartedActivities()
        MaintenanceReceiver().onReceive(app, Intent("com.example.mdmagent.END_MAINTENANCE"))
        assertFalse(kiosk.isMaintenanceMode())
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun storedNoticeOpensItsScreenAndConfirmingClearsIt() {
        CentralNoticeStore.apply(app, JSONObject().put("notice_id", 9).put("revision", 2).put("title", "Hinweis").put("message", "Bitte bestätigen"), null)
        assertTrue(CentralNoticeStore.launchIfActive(app))
        assertEquals(CentralNoticeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        val screen = Robolectric.buildActivity(CentralNoticeActivity::class.java).setup().get()
        assertTrue(screen.window.decorView.texts().containsAll(listOf("Hinweis", "Bitte bestätigen")))
        screen.window.decorView.click("Bestätigen")
        // Confirming must clear the stored notice as well as finish the screen.
        assertNull(CentralNoticeStore.active(app))
        assertTrue(screen.isFinishing)
    }
}
