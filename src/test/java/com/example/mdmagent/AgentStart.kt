/*
 * Runs the app by hand against a real server from system properties. It starts MainActivity, fills
 * the enrollment form, taps register, runs one sync directly and prints the visible texts after
 * each step. Between steps the private waitFor pumps the main looper, so work the app posts there
 * runs while the test thread waits. Optional properties then tap a named view and answer the PIN
 * dialog, and the last block prints the activity, dialog and screen that resulted.
 */
package com.example.mdmagent

import android.app.AlertDialog
import android.widget.EditText
import android.view.View
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The README's start command, not a test: launches MainActivity in Robolectric (the app's real
 * classes, manifest and resources), enrolls it at -Dagent.server with -Dagent.token through the
 * enrollment screen, runs a sync and prints what the screen shows. -Dagent.click names a tile or
 * button to tap afterwards; -Dagent.pin answers the admin PIN dialog.
 */
@RunWith(RobolectricTestRunner::class)
class AgentStart {
    /**
     * Walks the tree depth-first in child order, so fields come back in layout order; the
     * destructuring below relies on the server field coming before the token field.
     */
    private fun fields(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { fields(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Polls every 50 ms until the condition holds or time runs out, then idles once more so work
     * posted during the last check also runs; a timeout is not reported to the caller.
     */
    private fun waitFor(millis: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!condition() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        ShadowLooper.idleMainLooper()
    }

    private fun print(title: String, activity: MainActivity) {
        println("\n===== $title =====")
        activity.window.decorView.texts().filter { it.isNotBlank() }.forEach { println("  $it") }
    }

    @Test
    fun start() {
        val server = System.getProperty("agent.server") ?: error("-Dagent.server fehlt")
        val token = System.getProperty("agent.token") ?: error("-Dagent.token fehlt")
        val context = TestDevice.ownedAndSetUp()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        print("Start", activity)

        // Destructuring throws IndexOutOfBoundsException if the screen has fewer than two text
        // fields.
        val (serverField, tokenField) = fields(activity.window.decorView)
        serverField.setText(server)
        tokenField.setText(token)
        activity.window.decorView.click("Registrieren")
        // Any non-blank status counts, whether enrollment succeeded or failed.
        waitFor { activity.statusMessage.isNotBlank() }
        println("\n> ${activity.statusMessage}")
        print("Nach der Registrierung", activity)
        // A failed enrollment ends the run here, after its status has been printed.
        if (!AgentClient(context).isRegistered()) return

        println("\n> ${SyncJobService.runSync(context).message}")
        // Pausing and resuming makes the activity's resume path run again after the sync has
        // stored new data.
        controller.pause().resume()
        // A rough readiness check: some text contains "ein" (case-sensitive) or "aus" (any case),
        // as a tile state such as "1/2 ein" does.
        waitFor { activity.window.decorView.texts().any { it.contains("ein") || it.contains("aus", true) } }
        print("Nach der Synchronisierung", activity)

        val target = System.getProperty("agent.click") ?: return
        activity.window.decorView.click(target)
        ShadowLooper.idleMainLooper()
        // Assumes the tap opened an AlertDialog whose first text field takes the PIN; the cast
        // throws if no dialog exists.
        System.getProperty("agent.pin")?.let { pin ->
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            fields(dialog.window!!.decorView).first().setText(pin)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
        }
        waitFor(2_000) { false } // lets a click's server call (a switch, a workflow run) and the redraw finish
        println("\n> ${activity.statusMessage}")
        // Reports an activity that the tap started, by class name, or by action when the intent
        // names no component.
        shadowOf(context as android.app.Application).nextStartedActivity?.let { println("> gestartet: ${it.component?.className ?: it.action}") }
        (ShadowAlertDialog.getLatestAlertDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let { dialog ->
            println("\n===== Dialog: ${shadowOf(dialog).title} =====")
            dialog.listView?.adapter?.let { items -> (0 until items.count).forEach { println("  ${items.getItem(it)}") } }
            shadowOf(dialog).message?.let { println("  $it") }
        }
        print("Bildschirm", activity)
    }
}
