/*
 * Immutable record of a discovered PC: identity, IP, control port, TLS fingerprint, lastSeenMs and
 * an optional account tag.
 */
package com.drabefen.app.protocol

data class DiscoveredPc(
    val deviceId: String,
    val deviceName: String,
    val ip: String,
    val controlPort: Int,
    val tlsFingerprint: String,
    val lastSeenMs: Long,
    val accountTag: String = ""
)
