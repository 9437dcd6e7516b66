/*
 * Tests SyncJobService.runSync against StubServer: the policy is stored and later changes are
 * followed, a server that is down leaves stored data in place, and queued commands run and report
 * their results, failures included. The last test checks job scheduling without a server.
 */
package com.example.mdmagent

import android.app.job.JobScheduler
import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncJobServiceTest {
    @Test
    fun syncStoresTheServedPolicyAndFollowsItsChanges() = StubServer().use { server ->
        val context = TestDevice.enrolled(server)
        assertTrue(SyncJobService.runSync(context).success)
        val kiosk = KioskManager(context)
        assertEquals("Empfang-Tablet", kiosk.deviceName())
        // The stub's policy serves 4 columns; the edit below changes it to 6 to prove a later sync
        // follows.
        assertEquals(4, kiosk.launcherColumns())

        server.editPolicy { it.put("device_name", "Lager-Tablet").put("launcher_columns", 6) }
        assertTrue(SyncJobService.runSync(context).success)
        assertEquals("Lager-Tablet", kiosk.deviceName())
        assertEquals(6, kiosk.launcherColumns())
    }

    @Test
    fun serverDownLeavesThePolicyAndReportsTheFailure() {
        // The server is closed once enrollment and one successful sync are done, so the later sync
        // finds nothing listening.
        val context = StubServer().use { server ->
            TestDevice.enrolled(server).also { assertTrue(SyncJobService.runSync(it).success) }
        }
        val result = SyncJobService.runSync(context)
        assertFalse(result.success)
        assertTrue(result.message, result.message.startsWith("Sync fehlgeschlagen"))
        // A failed sync keeps the policy stored by the earlier one.
        assertEquals("Empfang-Tablet", KioskManager(context).deviceName())
    }

    @Test
    fun queuedLockAndNoticeTakeEffectAndAreReported() = StubServer().use { server ->
        val context = TestDevice.enrolled(server)
        // Both commands are queued before any sync, so one sync must run and report both.
        val lock = server.command("device_lock", JSONObject().put("active", true))
        val notice = server.command("notice", JSONObject().put("notice_id", 3).put("revision", 1).put("title", "Feueralarm-Probe"))
        SyncJobService.runSync(context)

        assertTrue(KioskManager(context).isRemoteDeviceLockActive())
        assertEquals("Feueralarm-Probe", CentralNoticeStore.active(context)!!.getString("title"))
        assertTrue(server.result(lock).getBoolean("success"))
        assertTrue(server.result(notice).getBoolean("success"))
        val started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(CentralNoticeActivity::class.java.name, started.component!!.className)
    }

    @Test
    fun unknownCommandIsReportedAsFailed() = StubServer().use { server ->
        val context = TestDevice.enrolled(server)
        val id = server.command("format_disk", JSONObject())
        SyncJobService.runSync(context)
        // A command type the agent does not know still gets a result, marked failed.
        assertFalse(server.result(id).getBoolean("success"))
    }

    @Test
    fun schedulingQueuesTheSyncJobs() {
        val context = TestDevice.ownedAndSetUp()
        SyncJobService.schedule(context)
        SyncJobService.scheduleImmediate(context)
        SyncJobService.scheduleMaintenancePoll(context)
        // Cancelling the maintenance poll removes it again, so two jobs remain, and exactly one of
        // them is periodic; single() throws otherwise.
        SyncJobService.cancelMaintenancePoll(context)
        val jobs = (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs
        assertEquals(2, jobs.size)
        assertNotNull(jobs.single { it.isPeriodic })
    }
}
