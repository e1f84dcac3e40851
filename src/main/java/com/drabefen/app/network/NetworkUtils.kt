package com.drabefen.app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

object NetworkUtils {
    private const val TAG = "DrabeFenNet"

    /**
     * Binds the socket to the Wi-Fi network when hostIp is a LAN address, so traffic to the PC
     * does not leave over mobile data. Loopback (USB via adb reverse) is never bound; failures
     * leave the socket on the default network.
     */
    fun bindSocketToWifiIfLan(context: Context, socket: Socket, hostIp: String) {
        try {
            val addr = InetAddress.getByName(hostIp)
            if (addr.isLoopbackAddress || !addr.isSiteLocalAddress) return
            val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
            val wifi = cm.allNetworks.firstOrNull {
                cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            } ?: return
            wifi.bindSocket(socket)
        } catch (e: Exception) {
            Log.w(TAG, "bindSocketToWifiIfLan($hostIp) ignored: ${e.message}")
        }
    }

    /** True when a TCP connect to 127.0.0.1:port succeeds within timeoutMs. */
    fun canReachLocalhostPort(port: Int, timeoutMs: Int): Boolean = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), timeoutMs) }
        true
    } catch (_: Exception) {
        false
    }
}
