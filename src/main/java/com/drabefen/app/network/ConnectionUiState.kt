package com.drabefen.app.network

/** Connection state observed by the UI. */
data class ConnectionUiState(
    val connected: Boolean = false,
    val connecting: Boolean = false,
    val serverName: String? = null,
    val serverIp: String? = null,
    /** "wifi" hoặc "usb". */
    val transport: String = "wifi",
    val statusMessage: String = "Chưa kết nối",
    /** Người dùng đã ngắt có chủ đích. */
    val manuallyDisconnected: Boolean = false,
)
