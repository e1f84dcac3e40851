/*
 * Finds PCs on the local network over UDP and publishes them as a sorted list that drops silent
 * entries, plus a status message. startDiscovery runs until its coroutine is cancelled. Each round
 * picks the Wi-Fi address and opens a socket. A child coroutine then sends discovery probes on a
 * backoff schedule, while the calling coroutine blocks on the same socket and reads beacon replies
 * into a map keyed by device id. The foreground and pause flags, the conflated rescan channel and
 * the multicast lock are shared between the public setters and the running loops, and the setters
 * wake the probe loop through the channel.
 */
package com.drabefen.app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import com.drabefen.app.protocol.DiscoveredPc
import com.drabefen.app.protocol.Protocol
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONException
import org.json.JSONObject

/**
 * Listens for UDP broadcast beacons from DrabeFen Windows app.
 *
 * Hỗ trợ:
 * - Wi-Fi chung router (broadcast 255.255.255.255)
 * - Wi-Fi mạng con (broadcast subnet, sweep unicast)
 * - Ignore loopback 127.0.0.1 tự quảng bá (khi cùng máy)
 * - IP từ JSON khi không dùng được IP người gửi
 */
class LanDiscovery {

    /**
     * Written only by pruneAndPublish, which holds PCs sorted by lowercase name and without
     * entries that went quiet for over 25 s.
     */
    private val _devices = MutableStateFlow<List<DiscoveredPc>>(emptyList())
    val devices: StateFlow<List<DiscoveredPc>> = _devices.asStateFlow()

    /**
     * Rewritten by the discovery loop and the probe loop on each round, so the latest writer's
     * message wins.
     */
    private val _status = MutableStateFlow(DiscoveryStatus())
    val status: StateFlow<DiscoveryStatus> = _status.asStateFlow()

    /**
     * Conflated: any number of sends before the probe loop reads collapse into one wake-up, which
     * either ends a paused wait or cuts the backoff wait short.
     */
    private val rescanSignal = Channel<Unit>(Channel.CONFLATED)

    /**
     * Volatile because the setters run on the caller's thread while the probe and receive loops
     * read it on IO threads.
     */
    @Volatile private var foregroundActive = true

    /**
     * Resuming with no pause asks for a manual-style scan; any other change only wakes the probe
     * loop so it re-checks the flags and enters or leaves its paused wait.
     */
    fun setForegroundActive(active: Boolean) {
        foregroundActive = active
        syncMulticastLock()
        if (active && !pauseHeavySweep) {
            triggerImmediateScan()
        } else {
            rescanSignal.trySend(Unit)
        }
    }

    /**
     * The flag makes the next probe round reset the backoff and sweep the /24 even when PCs are
     * already known; the signal ends any current wait.
     */
    fun triggerImmediateScan() {
        manualScanRequested = true
        rescanSignal.trySend(Unit)
    }

    @Volatile private var pauseHeavySweep = false
    /**
     * Read and cleared at the start of each probe round, so one request affects exactly the next
     * round.
     */
    @Volatile private var manualScanRequested = false

    /**
     * Set only while startDiscovery runs, so the setters can acquire or release the lock from
     * other threads; null when no WifiManager was available.
     */
    private var multicastLockRef: WifiManager.MulticastLock? = null
    private val lockSync = Any()

    fun setPauseSweep(paused: Boolean) {
        pauseHeavySweep = paused
        syncMulticastLock()
        if (!paused && foregroundActive) {
            triggerImmediateScan()
        } else {
            rescanSignal.trySend(Unit)
        }
    }

    /**
     * Holds the lock only when in the foreground and not paused. Returns early when no lock
     * exists, and ignores failures from acquire or release.
     */
    private fun syncMulticastLock() {
        synchronized(lockSync) {
            val lock = multicastLockRef ?: return
            val shouldHold = foregroundActive && !pauseHeavySweep
            try {
                if (shouldHold && !lock.isHeld) lock.acquire()
                else if (!shouldHold && lock.isHeld) lock.release()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Runs until cancelled and never returns normally. Leaving context null skips the multicast
     * lock, the ConnectivityManager lookup and the saved-address probes.
     */
    suspend fun startDiscovery(context: Context? = null) = withContext(Dispatchers.IO) {
        // Lives for the whole call, so PCs found before a socket rebind are kept. Written by the
        // receive loop and read for its size by the probe coroutine.
        val found = ConcurrentHashMap<String, DiscoveredPc>()
        var multicastLock: WifiManager.MulticastLock? = null
        try {
            val wm = context?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            // Not reference counted, so one release drops it no matter how many acquires came
            // before.
            multicastLock = wm?.createMulticastLock("DrabeFenLanDiscovery")?.apply { setReferenceCounted(false) }
        } catch (e: Exception) {
            multicastLock = null
        }
        synchronized(lockSync) {
            multicastLockRef = multicastLock
        }
        syncMulticastLock()

        val isEmulator = Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.contains("emulator") ||
            Build.PRODUCT.contains("sdk") ||
            Build.MODEL.contains("Emulator")

        try {
            while (coroutineContext.isActive) {
                val wifiInfo = detectWifiSubnet(context)
                val wifiNetwork = wifiInfo?.network

                // A fresh socket each round, bound to the Wi-Fi network when one was found, so
                // probes do not leave over mobile data.
                val socket = createDiscoverySocket(wifiNetwork)
                val scanningActive = !pauseHeavySweep && foregroundActive
                if (wifiInfo != null) {
                    _status.value = DiscoveryStatus(
                        localWifiIp = wifiInfo.ipv4,
                        scanning = scanningActive,
                        message = "Wi-Fi ${wifiInfo.ipv4} • Đang quét PC trong LAN...",
                    )
                } else if (!isEmulator) {
                    _status.value = DiscoveryStatus(
                        localWifiIp = null,
                        scanning = false,
                        message = "Chưa thấy kết nối Wi-Fi — hãy bật Wi-Fi cùng mạng PC hoặc dùng cáp USB",
                    )
                } else {
                    _status.value = DiscoveryStatus(
                        localWifiIp = "10.0.2.15",
                        scanning = scanningActive,
                        message = "Máy ảo Android • Đang quét PC (10.0.2.2)...",
                    )
                }

                // Set by the probe coroutine when Wi-Fi changes, or by the receive loop on a
                // socket error; either side then stops and the outer loop builds a new socket.
                val socketBroken = AtomicBoolean(false)
                val probeJob = launch {
                    var sweepBackoffIndex = 0
                    // Local to this probe coroutine, so the wider sweep of common router subnets
                    // runs once per socket unless a manual scan asks again.
                    var initialWideSweep = false
                    while (isActive && !socketBroken.get()) {
                        // While paused or in the background, the coroutine sends nothing and
                        // blocks until a setter or triggerImmediateScan signals, then starts again
                        // from the shortest backoff.
                        if (pauseHeavySweep || !foregroundActive) {
                            syncMulticastLock()
                            if (wifiInfo != null && pauseHeavySweep) {
                                _status.value = DiscoveryStatus(
                                    localWifiIp = wifiInfo.ipv4,
                                    scanning = false,
                                    message = "Wi-Fi ${wifiInfo.ipv4} • Đã kết nối (tạm dừng quét để tiết kiệm pin)",
                                )
                            }
                            rescanSignal.receive()
                            sweepBackoffIndex = 0
                            continue
                        }
                        // Kéo lại Wi-Fi mỗi vòng.
                        val wifiNow = detectWifiSubnet(context)
                        syncMulticastLock()
                        // Read then cleared, so a request arriving mid-round is kept for the
                        // following round.
                        val manualScan = manualScanRequested
                        manualScanRequested = false
                        if (manualScan) sweepBackoffIndex = 0
                        val liveIp = wifiNow?.ipv4
                        val findCount = found.size
                        when {
                            wifiNow != null -> {
                                _status.value = DiscoveryStatus(
                                    localWifiIp = wifiNow.ipv4,
                                    scanning = true,
                                    message = if (findCount > 0) {
                                        "Wi-Fi ${wifiNow.ipv4} • Tìm thấy $findCount PC"
                                    } else {
                                        "Wi-Fi ${wifiNow.ipv4} • Đang quét LAN & Wi-Fi mở rộng..."
                                    },
                                )
                            }
                            !isEmulator -> {
                                _status.value = DiscoveryStatus(
                                    localWifiIp = null,
                                    scanning = false,
                                    message = "Chưa có Wi-Fi — hãy bật Wi-Fi cùng mạng PC",
                                )
                            }
                        }
                        // Without Wi-Fi outside an emulator the round sends nothing but still
                        // waits and checks for an interface change below.
                        if (wifiNow == null && !isEmulator) {
                            // Không gửi UDP qua interface mặc định (thường là data mobile).
                        } else {
                        // Probes go first to the global broadcast, then the subnet broadcast, then
                        // saved PC addresses, so known hosts answer before any sweep starts.
                        sendUdpQuiet(socket, "255.255.255.255")
                        wifiNow?.let { sendUdpQuiet(socket, it.broadcastIp) }
                        for (ip in loadKnownPcIps(context)) {
                            sendUdpQuiet(socket, ip)
                        }
                        if (isEmulator) sendUdpQuiet(socket, "10.0.2.2")

                        // Khi chưa thấy PC (hoặc quét tay): gửi unicast toàn /24 của Wi-Fi hiện tại,
                        // lần đầu thử thêm các subnet router phổ biến.
                        if (found.isEmpty() && wifiNow != null) {
                            // Gives replies to the broadcasts a moment to arrive and fill found
                            // before the sweep checks whether it is empty.
                            delay(220)
                        }
                        // Sweeps only when nothing is known yet or a manual scan was asked for.
                        // The address of this phone is excluded from the sweep.
                        if (!pauseHeavySweep && foregroundActive && wifiNow != null && (found.isEmpty() || manualScan)) {
                            sweepSubnetUnicast(socket, wifiNow.prefix, liveIp)
                            val privatePrimary = isRfc1918(wifiNow.ipv4)
                            // Also tries common router subnets, but only on the first sweep of
                            // this socket or a manual scan, and only when the own address is
                            // private. Example: own prefix 192.168.1 leaves only 192.168.0 to try.
                            if (found.isEmpty() && (!initialWideSweep || manualScan) && privatePrimary) {
                                val upstreamSubnets = listOf("192.168.1", "192.168.0")
                                    .filter { it != wifiNow.prefix }
                                if (upstreamSubnets.isNotEmpty()) {
                                    delay(250)
                                    // Checked again after the delay because a beacon or a pause
                                    // may have arrived meanwhile; the loop stops at the first
                                    // subnet that yields a PC.
                                    if (found.isEmpty() && isActive && !pauseHeavySweep && foregroundActive) {
                                        for (prefix in upstreamSubnets) {
                                            sweepSubnetUnicast(socket, prefix, null)
                                            if (found.isNotEmpty() || !isActive) break
                                        }
                                    }
                                }
                            }
                            initialWideSweep = true
                        }
                        }
                        // Waits grow 4 s, 10 s, 20 s, then stay at 45 s. Index 0 waits 4000 ms and
                        // moves to 1, and index 3 waits 45000 ms and stays 3.
                        val waitMs = SWEEP_BACKOFF_MS[
                            sweepBackoffIndex.coerceAtMost(SWEEP_BACKOFF_MS.lastIndex),
                        ]
                        if (sweepBackoffIndex < SWEEP_BACKOFF_MS.lastIndex) sweepBackoffIndex++
                        val rescanned = withTimeoutOrNull(waitMs) {
                            // Returns true only if a signal arrives before the wait ends, and null
                            // on timeout.
                            rescanSignal.receive()
                            true
                        } == true
                        // CONFLATED: nếu vừa có tín hiệu quét tay/Wi-Fi lên mạng, reset ngay (không đợi hết backoff).
                        if (rescanned) sweepBackoffIndex = 0

                        val wifiAfter = detectWifiSubnet(context)
                        // Compares with the address the socket was created for, not the previous
                        // round's. A change, including Wi-Fi appearing or going away, forces a new
                        // socket bound to the new network.
                        if (wifiAfter?.ipv4 != wifiInfo?.ipv4) {
                            Log.i(TAG, "Wi-Fi interface changed (${wifiInfo?.ipv4} -> ${wifiAfter?.ipv4}), rebinding discovery socket")
                            socketBroken.set(true)
                            try {
                                // Closing makes the blocking receive below throw, so the receive
                                // loop wakes without waiting for its 2 s timeout.
                                socket.close()
                            } catch (_: Exception) {
                            }
                            break
                        }
                    }
                }

                try {
                    val buf = ByteArray(2048)
                    // soTimeout of 2000 ms means cancellation and socketBroken are noticed within
                    // about two seconds even when no packets arrive.
                    while (coroutineContext.isActive && !socketBroken.get()) {
                        try {
                            val packet = DatagramPacket(buf, buf.size)
                            // Probes sent by this same socket can come back through the broadcast;
                            // their type is not beacon, so the check below drops them.
                            socket.receive(packet)
                            val raw = String(packet.data, 0, packet.length, Charsets.UTF_8)
                            val json = try {
                                JSONObject(raw)
                            } catch (_: JSONException) {
                                continue
                            }
                            // Replies that are not JSON, are not beacons or have no deviceId are
                            // ignored without stopping the loop.
                            if (json.optString("type") != "beacon" || json.optString("app") != "DrabeFen") continue
                            val deviceId = json.optString("deviceId", "")
                            if (deviceId.isBlank()) continue

                            val reportedIp = json.optString("ip", "")
                            val senderIp = packet.address?.hostAddress ?: ""
                            // Ưu tiên IP LAN của PC (bound Wi-Fi), tránh 127.0.0.1 khi cùng máy
                            val ip = when {
                                senderIp.isNotBlank() &&
                                    senderIp != "127.0.0.1" &&
                                    !senderIp.contains(":") -> senderIp
                                else -> reportedIp
                            }
                            val deviceName = json.optString("deviceName", "Windows PC")
                            val controlPort = json.optInt("controlPort", Protocol.CONTROL_PORT)
                            val tlsFingerprint = json.optString("tlsFingerprint", "")
                            val accountTag = json.optString("accountTag", "")

                            val pc = DiscoveredPc(
                                deviceId = deviceId,
                                deviceName = deviceName,
                                ip = ip,
                                controlPort = controlPort,
                                tlsFingerprint = tlsFingerprint,
                                lastSeenMs = System.currentTimeMillis(),
                                accountTag = accountTag,
                            )
                            // A repeat beacon only refreshes lastSeenMs and other fields; logging
                            // and saving the address happen once per device id per call.
                            val isNewPc = !found.containsKey(deviceId)
                            found[deviceId] = pc
                            if (isNewPc) {
                                Log.i(
                                    TAG,
                                    "Discovered PC '${pc.deviceName}' at ${pc.ip}:${pc.controlPort} " +
                                        "(tag=${pc.accountTag})",
                                )
                                context?.let { recordKnownPcIp(it, pc.ip) }
                            }
                            pruneAndPublish(found)
                        } catch (_: SocketTimeoutException) {
                            // Timeouts still prune, so a PC that stops beaconing leaves the list
                            // about 25 s after its last beacon.
                            pruneAndPublish(found)
                        } catch (e: Exception) {
                            // When socketBroken is already set, the error came from the probe
                            // coroutine closing the socket for a rebind, so no warning is logged.
                            if (isActive && !socketBroken.get()) {
                                Log.w(TAG, "Discovery socket error (${e.message}), recreating socket...")
                            }
                            socketBroken.set(true)
                            break
                        }
                    }
                } finally {
                    // Stops the probe coroutine before closing, so it cannot keep sending on a
                    // closed socket.
                    probeJob.cancel()
                    try {
                        socket.close()
                    } catch (_: Exception) {
                    }
                }
                // Short pause before re-detecting Wi-Fi, so repeated socket failures do not spin.
                if (isActive) delay(500)
            }
        } finally {
            // Runs on cancellation too: releases the lock and clears the shared reference, so
            // later setter calls do nothing to it.
            synchronized(lockSync) {
                try {
                    multicastLock?.let { if (it.isHeld) it.release() }
                } catch (_: Exception) {
                } finally {
                    multicastLockRef = null
                }
            }
        }
    }

    private fun pruneAndPublish(found: ConcurrentHashMap<String, DiscoveredPc>) {
        val now = System.currentTimeMillis()
        // Example: with now = 100000, an entry last seen at 74000 (26 s ago) is removed and one
        // seen at 76000 stays.
        found.entries.removeIf { now - it.value.lastSeenMs > 25_000L }
        val list = found.values.sortedBy { it.deviceName.lowercase() }
        // Skips the StateFlow write when the new list equals the current one.
        if (_devices.value != list) {
            _devices.value = list
        }
    }

    /** Bind vào interface Wi-Fi nếu có. */
    private fun createDiscoverySocket(wifiNetwork: Network?): DatagramSocket {
        // Keeps a handle on the socket made by DatagramSocket(null), because if bind throws, the
        // val below is never assigned and the socket would otherwise stay open.
        var unbound: DatagramSocket? = null
        val socket = try {
            DatagramSocket(null).also { unbound = it }.apply {
                reuseAddress = true
                broadcast = true
                soTimeout = 2000
                // Binding to the discovery port with reuseAddress lets this socket receive beacons
                // sent to that port. The fallback socket gets a random port, so it receives only
                // datagrams sent to that port.
                bind(InetSocketAddress(Protocol.DISCOVERY_PORT))
            }
        } catch (e: Exception) {
            unbound?.close() // the socket whose bind failed
            DatagramSocket().apply {
                reuseAddress = true
                broadcast = true
                soTimeout = 2000
            }
        }
        // When binding to the network fails, the socket keeps working through default routing and
        // only a warning is logged.
        if (wifiNetwork != null) {
            try {
                wifiNetwork.bindSocket(socket)
            } catch (e: Exception) {
                Log.w(TAG, "bindSocket(wifiNetwork) fallback: ${e.message}")
            }
        }
        return socket
    }

    /**
     * Send failures, including unresolvable hosts, are ignored so one bad address does not stop a
     * probe round.
     */
    private fun sendUdpQuiet(socket: DatagramSocket, host: String) {
        try {
            val addr = InetAddress.getByName(host)
            val pkt = DatagramPacket(PROBE_BYTES, PROBE_BYTES.size, addr, Protocol.DISCOVERY_PORT)
            socket.send(pkt)
        } catch (_: Exception) {
        }
    }

    /**
     * Sends one probe to each host .1 to .254 of the given first three octets, which is why the
     * caller passes the own prefix regardless of the real mask.
     */
    private suspend fun sweepSubnetUnicast(
        socket: DatagramSocket,
        prefix: String,
        excludeIp: String?,
    ) {
        // Unicast tới host .1–.254 của /24 (bỏ .0/.255).
        for (i in 1..254) {
            // Stops mid-sweep on pause, backgrounding or cancellation, so a pause takes effect
            // within one send.
            if (!coroutineContext.isActive || pauseHeavySweep || !foregroundActive) break
            val target = "$prefix.$i"
            if (target == excludeIp) continue
            sendUdpQuiet(socket, target)
            // Yields 6 ms after every 16th address, which is 15 short pauses per full sweep,
            // spreading the burst of 254 packets.
            if (i % 16 == 0) delay(6)
        }
    }

    private fun isRfc1918(ip: String): Boolean =
        ip.startsWith("192.168.") ||
            ip.startsWith("10.") ||
            (ip.startsWith("172.") && ip.split(".").getOrNull(1)?.toIntOrNull()?.let { it in 16..31 } == true)

    private fun computeBroadcastIp(addr: Inet4Address, prefixLen: Int): String {
        val ipInt =
            ((addr.address[0].toInt() and 0xFF) shl 24) or
                ((addr.address[1].toInt() and 0xFF) shl 16) or
                ((addr.address[2].toInt() and 0xFF) shl 8) or
                (addr.address[3].toInt() and 0xFF)
        val mask = if (prefixLen in 1..31) {
            -1 shl (32 - prefixLen)
        } else {
            0xFFFFFF00.toInt()
        }
        val broadcastInt = ipInt or mask.inv()
        return "${(broadcastInt ushr 24) and 0xFF}." +
            "${(broadcastInt ushr 16) and 0xFF}." +
            "${(broadcastInt ushr 8) and 0xFF}." +
            "${broadcastInt and 0xFF}"
    }

    /**
     * Returns the first usable IPv4 address on a Wi-Fi network along with that network, or failing
     * that one from an interface enumeration, or null.
     */
    private fun detectWifiSubnet(context: Context?): WifiSubnetInfo? {
        if (context != null) {
            try {
                val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
                    as? ConnectivityManager
                if (cm != null) {
                    // Không dùng activeNetwork: khi mở data song song, mặc định thường là 4G/5G
                    // → app sẽ phát UDP qua Cellular. Duyệt mọi network, chỉ lấy TRANSPORT_WIFI.
                    for (net in cm.allNetworks) {
                        // Walks all networks instead of the default one and keeps only Wi-Fi
                        // transport, so mobile data is never picked. Loopback and link-local
                        // addresses are skipped.
                        val caps = cm.getNetworkCapabilities(net) ?: continue
                        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue
                        val lp = cm.getLinkProperties(net) ?: continue
                        for (la in lp.linkAddresses) {
                            val addr = la.address as? Inet4Address ?: continue
                            if (addr.isLoopbackAddress || addr.isLinkLocalAddress) continue
                            val ip = addr.hostAddress ?: continue
                            val parts = ip.split(".")
                            if (parts.size != 4) continue
                            val prefix = "${parts[0]}.${parts[1]}.${parts[2]}"
                            val bcast = computeBroadcastIp(addr, la.prefixLength)
                            return WifiSubnetInfo(
                                network = net,
                                ipv4 = ip,
                                prefix = prefix,
                                broadcastIp = bcast,
                            )
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }

        try {
            // Fallback when there is no context or the ConnectivityManager search finds nothing or
            // throws. The result has no Network to bind to, and it assumes a /24 broadcast.
            val ifaces = NetworkInterface.getNetworkInterfaces() ?: return null
            while (ifaces.hasMoreElements()) {
                val nif = ifaces.nextElement()
                if (!nif.isUp || nif.isLoopback) continue
                val name = nif.name.lowercase()
                // Only interfaces whose names start with wlan, eth or ap are considered; other
                // names are skipped.
                if (!name.startsWith("wlan") && !name.startsWith("eth") && !name.startsWith("ap")) continue
                val addrs = nif.inetAddresses
                while (addrs.hasMoreElements()) {
                    val addr = addrs.nextElement()
                    if (addr !is Inet4Address) continue
                    if (addr.isLoopbackAddress) continue
                    if (addr.isLinkLocalAddress) continue
                    val ip = addr.hostAddress ?: continue
                    val parts = ip.split(".")
                    if (parts.size != 4) continue
                    val prefix = "${parts[0]}.${parts[1]}.${parts[2]}"
                    return WifiSubnetInfo(null, ip, prefix, "$prefix.255")
                }
            }
        } catch (_: Exception) {
        }
        return null
    }

    companion object {
        private const val TAG = "DrabeFenDiscovery"
        private val PROBE_BYTES = """{"type":"discover","app":"DesktoPhone","version":1}""".toByteArray()
        private const val PREFS_NAME = "drabefen"
        private const val KEY_KNOWN_IPS = "known_pc_ips"

        /**
         * Indexed by the probe loop's backoff counter, which stops at the last entry.
         */
        private val SWEEP_BACKOFF_MS = longArrayOf(4_000L, 10_000L, 20_000L, 45_000L)

        /**
         * Ignores blank and loopback addresses. The stored set is copied before adding, then cut
         * to ten entries by taking the last ten in the set's iteration order.
         */
        fun recordKnownPcIp(context: Context, ip: String) {
            val clean = ip.trim()
            if (clean.isBlank() || clean == "127.0.0.1" || clean == "localhost") return
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val existing = prefs.getStringSet(KEY_KNOWN_IPS, emptySet())?.toMutableSet() ?: mutableSetOf()
            existing.add(clean)
            if (existing.size > 10) {
                val trimmed = existing.toList().takeLast(10).toSet()
                prefs.edit().putStringSet(KEY_KNOWN_IPS, trimmed).apply()
            } else {
                prefs.edit().putStringSet(KEY_KNOWN_IPS, existing).apply()
            }
        }

        /**
         * LinkedHashSet drops duplicates and keeps this order: last_lan_ip, then last_ip unless
         * loopback, then the saved set. Those addresses are probed first.
         */
        private fun loadKnownPcIps(context: Context?): List<String> {
            if (context == null) return emptyList()
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val ips = LinkedHashSet<String>()
            prefs.getString("last_lan_ip", null)?.takeIf { it.isNotBlank() }?.let { ips.add(it) }
            prefs.getString("last_ip", null)?.takeIf { it.isNotBlank() && it != "127.0.0.1" }?.let { ips.add(it) }
            prefs.getStringSet(KEY_KNOWN_IPS, emptySet())?.filter { it.isNotBlank() }?.forEach { ips.add(it) }
            return ips.toList()
        }
    }
}
