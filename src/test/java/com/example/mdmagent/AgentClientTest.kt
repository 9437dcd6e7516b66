package com.example.mdmagent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgentClientTest {
    @Test
    fun enrollmentWithTheRightTokenRegistersTheDevice() = StubServer().use { server ->
        val context = TestDevice.ownedAndSetUp()
        val client = AgentClient(context)
        assertFalse(client.isRegistered())
        val uid = client.enroll(server.url, server.token)
        assertTrue(client.isRegistered())
        assertEquals(uid, client.deviceUidForScheduling())
        assertEquals(server.url, client.server())
    }

    @Test
    fun wrongTokenIsRefused() = StubServer().use { server ->
        val client = AgentClient(TestDevice.ownedAndSetUp())
        try {
            client.enroll(server.url, "WRONG")
            fail("wrong token accepted")
        } catch (error: Exception) {
            assertTrue(error.message!!, error.message!!.contains("403"))
        }
        assertFalse(client.isRegistered())
    }

    @Test
    fun groupCommandChangesTheHubAndStatusReadsShowIt() = StubServer().use { server ->
        val client = AgentClient(TestDevice.enrolled(server))
        client.smartControlGroupCommand("downstairs", "on", 50, null, 4000)
        val statuses = client.smartEntityStatuses(listOf("light.kitchen", "light.living_room"))
        statuses.values.forEach {
            assertEquals("on", it.getString("state"))
            assertEquals(128, it.getInt("brightness"))
            assertEquals(4000, it.getInt("color_temp_kelvin"))
        }
    }

    @Test
    fun refusedSmartCommandCarriesTheHubsMessage() = StubServer().use { server ->
        val client = AgentClient(TestDevice.enrolled(server))
        try {
            client.smartControlEntity("light.garden", "on", null, null, null)
            fail("unreachable light accepted a command")
        } catch (error: SmartControlRequestException) {
            assertEquals(409, error.statusCode)
            assertEquals("Garten ist nicht erreichbar", error.message)
        }
    }

    @Test
    fun migrationEndpointWithoutAPortIsAccepted() {
        assertEquals("https://mdm.example.org", SecureMigrationVerifier.normalizedHttpsEndpoint("https://mdm.example.org"))
    }
}
