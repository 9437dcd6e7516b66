/*
 * Tests remote features end to end against StubServer. A test queues a command on the server,
 * runSync fetches and runs it, and runStartedServices runs any service the app started. waitFor
 * then polls until the server's upload directory holds the result. The remaining tests exercise
 * the media viewer's stepping and the zoom view's pinch directly, without a server.
 */
package com.example.mdmagent

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.MotionEvent.PointerCoords
import android.view.MotionEvent.PointerProperties
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RemoteLiveServiceTest {
    /** Starts the services that the app asked for, as Android would. */
    private fun runStartedServices() {
        // Drains every started-service intent in turn and runs each one as a RemoteLiveService
        // through create and one onStartCommand call; the loop ends when the queue is empty.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: return
            Robolectric.buildService(RemoteLiveService::class.java, intent).create().startCommand(0, 1)
        }
    }

    @Test
    fun queuedScreenshotEndsAsAnUploadedImage() = StubServer().use { server ->
        val context = TestDevice.enrolled(server)
        SyncJobService.runSync(context)
        // The open activity supplies a window to capture; the last assertion checks that it was
        // laid out.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The returned id names both the uploaded image and the result file checked below.
        val id = server.command("screenshot", JSONObject().put("upload_token", "u1").put("expires_at", "2026-12-31T00:00:00Z"))
        SyncJobService.runSync(context)
        runStartedServices()
        val shot = File(server.data, "uploads/screenshot-$id.png")
        assertTrue("timed out", waitFor { shot.exists() && File(server.data, "uploads/command-$id-result.json").readText().contains("hochgeladen") })
        // The first two PNG signature bytes; masking with 0xFF turns the signed byte -119 into
        // 137, which is 0x89.
        assertEquals(listOf(0x89, 'P'.code), shot.readBytes().take(2).map { it.toInt() and 0xFF })
        assertTrue(activity.window.decorView.width > 0)
    }

    @Test
    fun refusedApprovalIsReportedAsRefusal() = StubServer().use { server ->
        val context = TestDevice.enrolled(server)
        SyncJobService.runSync(context)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val id = server.command("control", JSONObject().put("kind", "tap").put("x", 10).put("y", 10))
        SyncJobService.runSync(context)
        // The sync launched an approval activity. Feeding its intent into a new MainActivity makes
        // the approval dialog appear.
        val approval = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        Robolectric.buildActivity(MainActivity::class.java, approval).setup()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        // The refusal is reported through a started service, so pending services run only after
        // the button click.
        runStartedServices()
        assertTrue("timed out", waitFor { server.result(id).optString("message") == "Am Gerät abgelehnt" })
        assertFalse(server.result(id).getBoolean("success"))
        // A refusal must also leave control unapproved.
        assertFalse(RemoteLiveService.controlApprovedForInfo())
    }

    @Test
    fun pushedFileShowsTheDownloadsTileAndOpensInTheViewer() = StubServer().use { server ->
        Robolectric.setupContentProvider(DownloadsProvider::class.java, MediaStore.AUTHORITY)
        // Changed before enrollment, so the first sync already receives automatic downloads.
        server.editPolicy { it.put("kiosk_downloads_auto_enabled", true) }
        // Content the file command's relative path points to in the server's data directory.
        File(server.data, "files/plan.txt").writeText("Dienstplan")
        val context = TestDevice.enrolled(server)
        val id = server.command("file", JSONObject().put("name", "plan.txt").put("path", "plan.txt").put("mime_type", "text/plain"))
        SyncJobService.runSync(context)
        assertEquals("Datei gespeichert: plan.txt", server.result(id).getString("message"))
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.window.decorView.click("Downloads")
        // Robolectric records the viewer launch instead of performing it; its extras are checked
        // next.
        val viewer = shadowOf(home).nextStartedActivity
        assertEquals(KioskMediaViewerActivity::class.java.name, viewer.component!!.className)
        assertEquals("text", viewer.getStringExtra(KioskMediaViewerActivity.EXTRA_KIND))
        assertEquals(listOf("plan.txt"), viewer.getStringArrayListExtra(KioskMediaViewerActivity.EXTRA_NAMES))
        // Not finishing shows that the viewer accepted the intent it was given.
        assertFalse(Robolectric.buildActivity(KioskMediaViewerActivity::class.java, viewer).setup().get().isFinishing)
    }

    @Test
    fun viewerSteppingToAFileWithoutPreviewCanStepBack() {
        val base = MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString()
        val viewer = Robolectric.buildActivity(KioskMediaViewerActivity::class.java, Intent(RuntimeEnvironment.getApplication(), KioskMediaViewerActivity::class.java)
            .putExtra(KioskMediaViewerActivity.EXTRA_KIND, "text")
            .putStringArrayListExtra(KioskMediaViewerActivity.EXTRA_URIS, arrayListOf("$base/1", "$base/2"))
            .putStringArrayListExtra(KioskMediaViewerActivity.EXTRA_NAMES, arrayListOf("plan.txt", "bericht.docx"))).setup().get()
        // The step controls are found by content description, since they show no text.
        viewer.window.decorView.click("Nächste Datei oder PDF-Seite")
        assertTrue(viewer.window.decorView.texts().contains("Für diese Dateiendung gibt es keine Textvorschau."))
        // FIND_VIEWS_WITH_CONTENT_DESCRIPTION matches the back control by its description;
        // single() also requires exactly one match.
        val back = ArrayList<View>().also { viewer.window.decorView.findViewsWithText(it, "Vorherige Datei oder PDF-Seite", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        assertTrue(back.single().isEnabled)
    }

    @Test
    fun zoomedImageStaysWhenThePinchsFirstFingerLifts() {
        val view = KioskZoomImageView(RuntimeEnvironment.getApplication())
        view.setImageBitmap(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888))
        view.layout(0, 0, 400, 400); view.resetZoom(); view.zoomBy(4f)
        // Builds an event with one pointer per x,y pair, ids 0 upward: (100, 200, 300, 200) gives
        // two pointers.
        fun touch(action: Int, vararg points: Float) = MotionEvent.obtain(0, 0, action, points.size / 2,
            Array(points.size / 2) { PointerProperties().apply { id = it } },
            Array(points.size / 2) { PointerCoords().apply { x = points[2 * it]; y = points[2 * it + 1] } }, 0, 0, 1f, 1f, 0, 0, 0, 0)
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100f, 200f))
        // The shifted bits mark pointer index 1 as the finger going down.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 200f, 300f, 200f))
        // No index bits means index 0, so the first finger lifts and the one at x=300 remains.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 100f, 200f, 300f, 200f))
        fun panX() = FloatArray(9).also { view.imageMatrix.getValues(it) }[Matrix.MTRANS_X]
        val before = panX()
        // The remaining finger was at x=300, so moving to 310 must pan by exactly 10 px, within
        // 0.01, with no jump.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 310f, 200f))
        assertEquals(before + 10f, panX(), 0.01f)
    }
}
