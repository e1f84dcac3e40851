package com.drabefen.app.network

import android.net.Network

/** Discovery state for the UI; the no-argument form is the idle state. */
data class DiscoveryStatus(
    val localWifiIp: String? = null,
    val scanning: Boolean = false,
    val message: String = "",
)

/** The Wi-Fi network (null when found by interface name), its IPv4, /24 prefix and broadcast. */
internal data class WifiSubnetInfo(
    val network: Network?,
    val ipv4: String,
    val prefix: String,
    val broadcastIp: String,
)
