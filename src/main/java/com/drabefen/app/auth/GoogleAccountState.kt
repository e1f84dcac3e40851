/*
 * Holds a Google sign-in snapshot: progress flags, account identity strings, an auto-connect
 * setting and an optional error.
 */
package com.drabefen.app.auth

/**
 * The defaults give a signed-out, idle state with auto-connect on and a null errorMessage.
 */
data class GoogleAccountState(
    val signedIn: Boolean = false,
    val signingIn: Boolean = false,
    val sub: String = "",
    val email: String = "",
    val name: String = "",
    val accountTag: String = "",
    val autoConnectEnabled: Boolean = true,
    val errorMessage: String? = null,
)
