/*
 * Finds a server for the stored instance id on the local Wi-Fi and passes one verified endpoint to
 * the migration failover. schedule checks HTTPS mode, a well-formed instance id, a managed CA and
 * a rate limit, then runs scan on one daemon worker thread. scan broadcasts a nonce-bound UDP
 * probe and collects JSON replies whose target matches the sender address and the configured port.
 * It gives up when more than one distinct endpoint answers. A single candidate must pass
 * proveEndpoint before it is stored and handed to tryTakeover.
 */
package com.example.mdmagent

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object SecureLanDiscovery {
    private const val PREFS = "mdm"
    private const val PORT = 18765
    private const val MIN_GAP_MS = 15L * 60L * 1000L

    @Volatile private var lastRun = 0L
    private val busy = AtomicBoolean(false)
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "waltrone-lan-discovery").apply { isDaemon = true } }
    private val rng = SecureRandom()

    fun schedule(context: Context) {
        if (!WaltroneTls.isHttpsRequired(context)) return
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val instanceId = prefs.getString("trusted_waltrone_instance_id", "").orEmpty()
        if (!instanceId.matches(Regex("WALTRONE-[A-F0-9]{16}"))) return
        if (WaltroneTls.verifiedManagedCaDer(app) == null) return

        val now = System.currentTimeMillis()
        // Normal spacing is 900,000 ms (15 minutes). After three or more recorded migration
        // failures it drops to 90,000 ms.
        val gap = if (prefs.getInt("migration_failure_count", 0) >= 3) MIN_GAP_MS / 10L else MIN_GAP_MS
        if (now - lastRun < gap) return
        // Only one scan runs at a time. A caller arriving while busy returns without touching
        // lastRun.
        if (!busy.compareAndSet(false, true)) return

        // lastRun is stamped before the scan runs, so a failed or empty scan still counts against
        // the gap.
        lastRun = now
        worker.execute {
            try {
                scan(app, instanceId)
            } catch (_: Exception) {
                // Fehler beim Scan werden ignoriert.
            } finally {
                // Cleared in finally, so an exception inside scan cannot leave the flag set and
                // block every later run.
                busy.set(false)
            }
        }
    }

    private fun scan(context: Context, instanceId: String) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val configuredEndpoint = prefs.getString("server", "").orEmpty().trimEnd('/')
        val configuredUri = runCatching {
            URI(SecureMigrationVerifier.normalizedHttpsEndpoint(configuredEndpoint))
        }.getOrNull() ?: return
        // Replies must carry this same port. If the configured URI has no explicit port this is
        // -1, and accepted targets must also lack one.
        val configuredPort = configuredUri.port

        val nonceBytes = ByteArray(16).also(rng::nextBytes)
        val nonce = nonceBytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        // The first 16 bytes of SHA-256 over "nonce:instanceId", as 32 hex characters, tie the
        // request to the stored instance id.
        val mac = MessageDigest.getInstance("SHA-256")
            .digest((nonce + ":" + instanceId).toByteArray(Charsets.US_ASCII))
            .take(16)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        val payload = ("WALTRONE-DISCOVERY-V2 " + nonce + " " + mac).toByteArray(Charsets.US_ASCII)
        val destinations = linkedSetOf<InetAddress>(InetAddress.getByName("255.255.255.255"))
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val dhcp = wifi?.dhcpInfo
        if (dhcp != null && dhcp.ipAddress != 0 && dhcp.netmask != 0) {
            val address = dhcp.ipAddress
            val mask = dhcp.netmask
            val broadcast = (address and mask) or mask.inv()
            // Byte 0 takes the lowest 8 bits, so the int's low byte becomes the first octet of the
            // address.
            val bytes = ByteArray(4) { byte -> ((broadcast ushr (8 * byte)) and 0xff).toByte() }
            destinations += InetAddress.getByAddress(bytes)
        }

        DatagramSocket().use { socket ->
            socket.broadcast = true
            socket.soTimeout = 700
            destinations.forEach { destination ->
                socket.send(DatagramPacket(payload, payload.size, destination, PORT))
            }

            val deadline = System.currentTimeMillis() + 2_400L
            val candidates = linkedSetOf<String>()
            // Stops after 2.4 s or 16 distinct candidates. Each receive blocks at most 700 ms, and
            // a timeout only re-checks the deadline.
            while (System.currentTimeMillis() < deadline && candidates.size < 16) {
                val buffer = ByteArray(512)
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (_: SocketTimeoutException) {
                    continue
                }
                // Replies outside 25 to 360 bytes, or from a source that is not private IPv4, are
                // dropped before parsing.
                if (packet.length !in 25..360 || packet.address !is Inet4Address || !packet.address.isSiteLocalAddress) continue
                val candidate = try {
                    val json = JSONObject(String(packet.data, packet.offset, packet.length, Charsets.US_ASCII))
                    // Requires exactly the keys v, nonce and target, with v equal to 1 and our
                    // nonce. Any mismatch or parse error skips the packet.
                    if (json.keys().asSequence().toSet() != setOf("v", "nonce", "target") ||
                        json.getInt("v") != 1 || json.getString("nonce") != nonce
                    ) continue
                    SecureMigrationVerifier.normalizedHttpsEndpoint(json.getString("target")).let {
                        Pair(it, URI(it))
                    }
                } catch (_: Exception) {
                    continue
                }
                // The advertised host must be the literal address the reply came from, so one
                // device cannot name another host.
                if (candidate.second.port != configuredPort ||
                    candidate.second.host != packet.address.hostAddress
                ) continue
                candidates += candidate.first
            }

            // Repeated replies naming one endpoint collapse in the set. Two different endpoints
            // are ambiguous, so nothing is adopted.
            if (candidates.size > 1) {
                LocalDiagnostics.record(
                    context,
                    "DISC-033",
                    "Mehrere Server fuer dieselbe WALTRONE-Identitaet im LAN; keine Uebernahme"
                )
                return
            }
            val validated = candidates.firstOrNull() ?: return
            if (!SecureDiscoveryCandidateProbe.proveEndpoint(context, validated, instanceId)) return
            // commit writes synchronously, so the quarantine entry and its timestamp are saved
            // before the takeover starts.
            prefs.edit()
                .putString("lan_discovery_verified_candidate_quarantine", validated)
                .putLong("lan_discovery_verified_at", System.currentTimeMillis())
                .commit()
            LocalDiagnostics.record(
                context,
                "DISC-030",
                "WALTRONE-Server im LAN gefunden und ueber HTTPS geprueft"
            )
            SecureMigrationFailover.tryTakeover(context, validated, instanceId)
        }
    }
}
