/*
 * Tests the smart-home tiles against StubServer. The home screen must show the hub's tiles, a tap
 * switches an entity, a confirmed workflow tap runs the workflow and reports the result, and a
 * group's switch turns all its lights on. Each test checks the effect by polling entity states
 * back from the server through AgentClient.
 */
package com.example.mdmagent

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SmartTilesTest {
    /**
     * A parent is checked before its children, so the outermost clickable non-text view whose
     * subtree shows the title wins, such as a tile's card.
     */
    private fun card(view: View, title: String): View? = when {
        view.isClickable && view.texts().contains(title) && view !is android.widget.TextView -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { card(view.getChildAt(it), title) }
        else -> null
    }

    /**
     * Returns the first view of the given type found depth-first, the root included.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    /** Enrolls and syncs at the stand-in, opens the home screen and waits until it shows the tile. */
    private fun homeShowing(server: StubServer, title: String): Pair<Context, MainActivity> {
        val context = TestDevice.enrolled(server)
        SyncJobService.runSync(context)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Polls the looper, because tiles appear only after their data loads.
        assertTrue("timed out", waitFor { activity.window.decorView.texts().contains(title) })
        return context to activity
    }

    @Test
    fun homeScreenShowsTheHubsTilesAndATapSwitchesTheEntity() = StubServer().use { server ->
        val (context, activity) = homeShowing(server, "Erdgeschoss")
        // "1/2 ein" is the group summary state shown on the tile.
        assertTrue(activity.window.decorView.texts().containsAll(listOf("Kaffeemaschine", "1/2 ein", "Garten")))

        activity.window.decorView.click("Kaffeemaschine")
        val client = AgentClient(context)
        // Reads the state back from the server; the !! throws if the entity is missing from the
        // answer.
        assertTrue("timed out", waitFor { client.smartEntityStatuses(listOf("switch.coffee"))["switch.coffee"]!!.getString("state") == "on" })
    }

    @Test
    fun confirmedWorkflowTapRunsTheWorkflowAndTheTileShowsTheLastRun() = StubServer().use { server ->
        val activity = homeShowing(server, "Morgenroutine").second
        activity.window.decorView.click("Morgenroutine")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Right after confirming, before the run ends, the tile shows its running marker.
        assertTrue(activity.window.decorView.texts().contains("⏳ Wird ausgeführt …"))

        assertTrue("timed out", waitFor { activity.window.decorView.texts().any { it.startsWith("Letzter Lauf: Kaffeemaschine, Küche eingeschaltet · ") } })
        // The status message carries the same result text as the tile's last-run line.
        assertEquals("Kaffeemaschine, Küche eingeschaltet", activity.statusMessage)
    }

    @Test
    fun groupSwitchSendsTheGroupCommandThroughThePump() = StubServer().use { server ->
        val (context, activity) = homeShowing(server, "Erdgeschoss")
        // A long press on the card, not a tap, opens the group dialog.
        card(activity.window.decorView, "Erdgeschoss")!!.performLongClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val groupSwitch = find(dialog.window!!.decorView, Switch::class.java)!!
        // Waits until the dialog shows the group's loaded state, one of two on, before toggling.
        assertTrue("timed out", waitFor { dialog.window!!.decorView.texts().contains("1/2 ein") })

        groupSwitch.isChecked = true
        val client = AgentClient(context)
        // Both lights of the group must reach the state on at the server.
        assertTrue("timed out", waitFor { client.smartEntityStatuses(listOf("light.kitchen", "light.living_room")).values.all { it.getString("state") == "on" } })
        assertEquals(true, groupSwitch.isChecked)
    }
}
