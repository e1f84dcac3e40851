package com.drabefen.app.auth

/**
 * HTTP failure carrying the status code and the raw response body.
 */
internal class HttpStatusException(
    val code: Int,
    val body: String,
) : IllegalStateException("HTTP $code: $body")
