// Stand-in for Google's OAuth endpoints (authorization and token), used because the real ones can't be had here.
// An HTTP server on 127.0.0.1 for one test account: the browser's authorization step issues a code bound to the
// PKCE challenge, and the token endpoint trades it (or a refresh token) for an unsigned JWT id_token.
// Plain JVM code (no android.* classes): tests use it in-process, and main() runs it as its own process.
package com.drabefen.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONObject

class GoogleOAuthStandIn(
    private val port: Int = 0,
    @Volatile var sub: String = "104729000000000000001",
    @Volatile var email: String = "drabefen.tester@example.com",
    @Volatile var name: String = "Người dùng thử",
    /** Lifetime of the id_tokens it mints, in seconds; negative mints tokens that are already expired. */
    @Volatile var lifetimeSec: Long = 3600,
) : Closeable {
    companion object {
        /** Settings as key=value arguments or system properties oauth.<key>: port, sub, email, name. */
        @JvmStatic
        fun main(args: Array<String>) {
            fun opt(key: String) = args.firstOrNull { it.startsWith("$key=") }?.substringAfter('=') ?: System.getProperty("oauth.$key")
            val oauth = GoogleOAuthStandIn(port = opt("port")?.toInt() ?: 0).apply {
                opt("sub")?.let { sub = it }
                opt("email")?.let { email = it }
                opt("name")?.let { name = it }
            }.start()
            Runtime.getRuntime().addShutdownHook(Thread { oauth.close() })
            println("Google OAuth stand-in: auth ${oauth.authEndpoint}, token ${oauth.tokenEndpoint}")
            println("Account: ${oauth.email} (sub ${oauth.sub}, tag ${accountTagOf(oauth.sub)})")
            System.out.flush()
            while (true) Thread.sleep(60_000)
        }

        private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

        private fun parseForm(s: String): Map<String, String> = s.split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

        private fun s256(verifier: String): String =
            b64url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
    }

    private class Account(val sub: String, val email: String, val name: String, val clientId: String)
    private class Grant(val account: Account, val challenge: String, val redirectUri: String)

    private lateinit var server: HttpServer
    private val codes = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, Account>()
    private val revoked = ConcurrentHashMap.newKeySet<String>()

    private val forms = CopyOnWriteArrayList<Map<String, String>>()

    /** Every form posted to the token endpoint, in order. */
    val tokenRequests: List<Map<String, String>> get() = forms.toList()

    val boundPort: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$boundPort"
    val authEndpoint: String get() = "$baseUrl/auth"
    val tokenEndpoint: String get() = "$baseUrl/token"

    fun start(): GoogleOAuthStandIn {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "oauth-standin").apply { isDaemon = true } }
        server.createContext("/token", ::handleToken)
        server.createContext("/auth") { ex ->
            val location = try {
                authorize(baseUrl + ex.requestURI.toString())
            } catch (e: IllegalArgumentException) {
                return@createContext reply(ex, 400, JSONObject().put("error", "invalid_request").put("error_description", e.message))
            }
            ex.responseHeaders.add("Location", location)
            ex.sendResponseHeaders(302, -1)
            ex.close()
        }
        server.start()
        return this
    }

    override fun close() {
        if (::server.isInitialized) server.stop(0)
    }

    /**
     * The browser's part: takes the authorization URL the app built and returns the redirect URI the browser
     * would open, with a single-use code bound to the PKCE challenge, or with error=access_denied when [refuse].
     */
    fun authorize(authUrl: String, refuse: Boolean = false): String {
        // Like Google, this reads the authorization request's query. Unlike Google, it shows no
        // sign-in or consent page and returns the redirect at once for the fixed test account.
        val params = parseForm(URI(authUrl).rawQuery ?: "")
        val redirectUri = params["redirect_uri"]?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("redirect_uri missing")
        val clientId = params["client_id"]?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("client_id missing")
        val state = params["state"] ?: ""
        val sep = if ('?' in redirectUri) "&" else "?"
        if (refuse) return "$redirectUri${sep}error=access_denied&state=${enc(state)}"
        require(params["response_type"] == "code") { "response_type must be code" }
        // Only S256 is accepted here, while Google also accepts the plain code_challenge_method.
        require(params["code_challenge_method"] == "S256") { "code_challenge_method must be S256" }
        val challenge = params["code_challenge"]?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("code_challenge missing")
        val code = "4/" + randomToken()
        codes[code] = Grant(Account(sub, email, name, clientId), challenge, redirectUri)
        return "$redirectUri${sep}code=${enc(code)}&state=${enc(state)}"
    }

    fun revokeAll() {
        revoked += refreshTokens.keys
    }

    private fun mint(account: Account, lifetime: Long): String {
        val now = System.currentTimeMillis() / 1000
        // The token has "alg":"none" and an empty signature after the last dot, unlike Google,
        // which signs its id_tokens (RS256). Code that verifies signatures would reject these
        // tokens.
        val header = JSONObject().put("alg", "none").put("typ", "JWT")
        val payload = JSONObject().put("iss", "https://accounts.google.com").put("sub", account.sub)
            .put("email", account.email).put("name", account.name).put("iat", now).put("exp", now + lifetime)
        if (account.clientId.isNotEmpty()) payload.put("aud", account.clientId)
        return b64url(header.toString().toByteArray(Charsets.UTF_8)) + "." + b64url(payload.toString().toByteArray(Charsets.UTF_8)) + "."
    }

    private fun handleToken(ex: HttpExchange) {
        if (ex.requestMethod != "POST") return reply(ex, 405, JSONObject().put("error", "invalid_request"))
        val form = parseForm(String(ex.requestBody.readBytes(), Charsets.UTF_8))
        forms += form
        val lifetime = lifetimeSec
        when (form["grant_type"]) {
            "authorization_code" -> {
                // The form's client_id is never compared with the one bound to the code, and no
                // client secret is checked, whereas Google's token endpoint authenticates the
                // client.
                val grant = codes.remove(form["code"] ?: "")
                val verifier = form["code_verifier"] ?: ""
                val redirectOk = form["redirect_uri"].let { it == null || it == grant?.redirectUri }
                if (grant == null || verifier.isEmpty() || s256(verifier) != grant.challenge || !redirectOk) {
                    return reply(ex, 400, JSONObject().put("error", "invalid_grant"))
                }
                val refresh = "1//" + randomToken()
                refreshTokens[refresh] = grant.account
                reply(ex, 200, JSONObject().put("id_token", mint(grant.account, lifetime)).put("refresh_token", refresh)
                    .put("access_token", randomToken()).put("token_type", "Bearer").put("expires_in", lifetime.coerceAtLeast(0)))
            }
            "refresh_token" -> {
                val token = form["refresh_token"] ?: ""
                val account = refreshTokens[token]
                if (account == null || token in revoked) return reply(ex, 400, JSONObject().put("error", "invalid_grant"))
                reply(ex, 200, JSONObject().put("id_token", mint(account, lifetime)).put("access_token", randomToken())
                    .put("token_type", "Bearer").put("expires_in", lifetime.coerceAtLeast(0)))
            }
            else -> reply(ex, 400, JSONObject().put("error", "unsupported_grant_type"))
        }
    }

    private fun reply(ex: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
