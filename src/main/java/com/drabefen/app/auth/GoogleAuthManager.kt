package com.drabefen.app.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.drabefen.app.BuildConfig
import com.drabefen.app.protocol.Protocol
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Google-account authentication for the link.
 *
 * This singleton:
 *
 *  - runs the **Authorization Code flow with PKCE in the system browser**;
 *  - exchanges the code for an `id_token`, whose payload is decoded directly
 *    (no signature verification — the token arrives straight from Google's
 *    token endpoint);
 *  - persists `sub` / `email` / `name` / the `id_token` and the
 *    `refresh_token` in SharedPreferences, and can silently mint a fresh
 *    `id_token` when the cache nears expiry;
 *  - derives a stable anonymized account tag from the Google `sub`.
 */
object GoogleAuthManager {
    private const val TAG = "DrabeFenGoogleAuth"

    // OAuth client id; the redirect scheme is its reverse-DNS form.
    val CLIENT_ID = BuildConfig.GOOGLE_CLIENT_ID
    val REDIRECT_SCHEME = BuildConfig.GOOGLE_REDIRECT_SCHEME
    val REDIRECT_URI = "$REDIRECT_SCHEME:/oauth2redirect"
    private const val AUTH_ENDPOINT = "https://accounts.google.com/o/oauth2/v2/auth"
    // Setting (system property) for the token endpoint; Google's unless a run points it elsewhere.
    const val TOKEN_ENDPOINT_PROPERTY = "drabefen.google.tokenEndpoint"
    private val TOKEN_ENDPOINT: String
        get() = System.getProperty(TOKEN_ENDPOINT_PROPERTY) ?: "https://oauth2.googleapis.com/token"

    private const val PREFS_NAME = "drabefen_google_auth"

    // Checked without the lock first, then re-checked inside synchronized(this).
    @Volatile
    private var initialized = false

    /**
     * SupervisorJob keeps one failed exchange from cancelling the scope for later sign-ins. IO
     * suits the blocking HTTP call.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _state = MutableStateFlow(GoogleAccountState())
    val state: StateFlow<GoogleAccountState> = _state.asStateFlow()

    private val refreshLock = Any()

    /** Anonymized per-account tag derived from the Google `sub`. */
    fun computeAccountTag(sub: String): String =
        Protocol.sha256Hex("drabefen:v1:${sub.trim()}".toByteArray(Charsets.UTF_8))
            .substring(0, 16)

    /** Restore persisted account + toggles. Safe to call repeatedly (init-once). */
    fun init(context: Context) {
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            val app = context.applicationContext
            val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val sub = prefs.getString("sub", "") ?: ""
            val email = prefs.getString("email", "") ?: ""
            val name = prefs.getString("name", "") ?: ""
            var tag = prefs.getString("account_tag", "") ?: ""
            val autoConnect = prefs.getBoolean("auto_connect", true)
            // An account counts as signed in only when both sub and email are stored.
            val signedIn = sub.isNotBlank() && email.isNotBlank()
            // Stored state without a tag gets one recomputed here. It is held only in memory and
            // not written back.
            if (tag.isBlank() && sub.isNotBlank()) tag = computeAccountTag(sub)
            _state.value = GoogleAccountState(
                signedIn = signedIn,
                sub = sub,
                email = email,
                name = name.ifBlank { email },
                accountTag = tag,
                autoConnectEnabled = autoConnect,
            )
            initialized = true
        }
    }

    /**
     * Call when the app returns to the foreground. If a sign-in is in flight
     * but the OAuth redirect never arrived (system browser dismissed), clear
     * the pending auth after a short grace period.
     */
    fun onAppResumed(context: Context) {
        if (_state.value.signingIn && !exchangeInProgress) {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Give the redirect a moment to land before declaring cancellation.
            val startedAt = prefs.getLong("pending_started_at", 0)
            // There is a 1200 ms grace period after the browser was opened. A startedAt of 0 means
            // no pending sign-in, or the redirect already consumed it, so nothing is cancelled.
            if (startedAt > 0 && System.currentTimeMillis() - startedAt > 1200) {
                cancelSignIn(context)
            }
        }
    }
    @Volatile private var exchangeInProgress = false

    // ── Sign-in flow ─────────────────────────────────────────────────────

    /** Start the OAuth Authorization Code + PKCE flow in the system browser. */
    fun startSignIn(context: Context) {
        init(context)
        val app = context.applicationContext
        val rng = SecureRandom()
        // 32 random bytes encode to 43 base64url chars without padding, the shortest verifier
        // length PKCE allows.
        val verifierBytes = ByteArray(32).also(rng::nextBytes)
        val verifier = Base64.encodeToString(verifierBytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        // The S256 challenge is the base64url form, without padding, of SHA-256 over the ASCII
        // verifier. It must match the code_challenge_method sent below.
        val challenge = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
        )
        // 16 random bytes give a 32-char lowercase hex state, and Locale.US keeps the formatting
        // independent of the device locale.
        val oauthState = ByteArray(16).also(rng::nextBytes)
            .joinToString("") { "%02x".format(Locale.US, it) }
        app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString("pending_verifier", verifier)
            .putString("pending_state", oauthState)
            .putLong("pending_started_at", System.currentTimeMillis())
            .apply()
        // Any earlier error is cleared, so the UI shows only the outcome of this attempt.
        _state.value = _state.value.copy(signingIn = true, errorMessage = null)
        // `prompt=select_account consent`:
        //  - select_account: always show the account chooser.
        //  - consent: always show the consent screen.
        val url = Uri.parse(AUTH_ENDPOINT).buildUpon()
            .appendQueryParameter("client_id", CLIENT_ID)
            .appendQueryParameter("redirect_uri", REDIRECT_URI)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("scope", "openid email profile")
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .appendQueryParameter("state", oauthState)
            .appendQueryParameter("access_type", "offline")
            .appendQueryParameter("prompt", "select_account consent")
            .build()
        try {
            // Plain ACTION_VIEW; the redirect comes back via the reverse-DNS
            // redirect_uri scheme. NEW_TASK because the context may not be an
            // Activity.
            val intent = Intent(Intent.ACTION_VIEW, url).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to launch browser for Google sign-in: ${e.message}")
            // signingIn is reset so onAppResumed has nothing to cancel. The pending keys remain
            // until the next start or cancel.
            _state.value = _state.value.copy(signingIn = false, errorMessage = "Không mở được trình duyệt để đăng nhập Google")
        }
    }

    /** Abort an in-flight sign-in (e.g., user returned to the app). */
    fun cancelSignIn(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .remove("pending_verifier").remove("pending_state").remove("pending_started_at").apply()
        // Only the in-flight flag is reset. Any existing signed-in account and errorMessage are
        // left as they are.
        _state.value = _state.value.copy(signingIn = false)
    }

    /**
     * Intake of the redirect intent handed back by the browser. Returns true
     * if it was an OAuth redirect that we consumed.
     */
    fun handleRedirectIntent(context: Context, intent: Intent?): Boolean {
        if (intent == null || intent.action != Intent.ACTION_VIEW) return false
        val uri = intent.data ?: return false
        // Match scheme only; the state match below guards the rest.
        if (uri.scheme != REDIRECT_SCHEME) return false
        init(context)
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val returnedState: String? = uri.getQueryParameter("state")
        val expectedState: String? = prefs.getString("pending_state", null)
        val verifier: String? = prefs.getString("pending_verifier", null)
        // The pending keys are removed before any check, so a second or replayed redirect finds no
        // expected state and is rejected at the state comparison below.
        prefs.edit().remove("pending_state").remove("pending_verifier").remove("pending_started_at").apply()

        val errorParam = uri.getQueryParameter("error")
        if (!errorParam.isNullOrBlank()) {
            _state.value = _state.value.copy(
                signingIn = false,
                errorMessage = "Đăng nhập Google bị hủy (" + errorParam + ")",
            )
            return true
        }
        val code: String? = uri.getQueryParameter("code")
        // All four must hold. A redirect that arrives when no sign-in was started has no stored
        // state and is refused, as is one whose state differs from the value saved in startSignIn.
        if (expectedState.isNullOrBlank() || verifier.isNullOrBlank() || returnedState != expectedState || code.isNullOrBlank()) {
            _state.value = _state.value.copy(signingIn = false, errorMessage = "Phiên đăng nhập Google không hợp lệ, vui lòng thử lại")
            return true
        }
        // Set before the launch so that onAppResumed does not cancel the sign-in while the token
        // request is still running. It is cleared in finally even when the exchange throws.
        exchangeInProgress = true
        _state.value = _state.value.copy(signingIn = true, errorMessage = null)
        scope.launch {
            try {
                exchangeCodeForTokens(app, code, verifier)
            } finally {
                exchangeInProgress = false
            }
        }
        return true
    }

    private fun exchangeCodeForTokens(appCtx: Context, code: String, verifier: String) {
        try {
            val form = mapOf(
                "code" to code,
                "client_id" to CLIENT_ID,
                "redirect_uri" to REDIRECT_URI,
                "grant_type" to "authorization_code",
                "code_verifier" to verifier,
            )
            val resp = postForm(TOKEN_ENDPOINT, form)
            val idToken = resp.optString("id_token").ifBlank {
                throw IllegalStateException("Google không trả về id_token")
            }
            val refreshToken = resp.optString("refresh_token")
            val claims = decodeJwtPayload(idToken)
            // getString throws when sub is absent. The catch below then reports a failed sign-in
            // instead of storing an account without a sub.
            val sub = claims.getString("sub")
            val email = claims.optString("email", "")
            // name falls back to email, matching what init does for stored state.
            val name = claims.optString("name", "").ifBlank { email }
            val exp = claims.optLong("exp", 0L)
            val tag = computeAccountTag(sub)

            val editor = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("sub", sub)
                .putString("email", email)
                .putString("name", name)
                .putString("account_tag", tag)
                .putString("id_token", idToken)
                .putLong("id_token_exp", exp)
            // A refresh_token is written only when the response carries one, so a stored one is
            // never overwritten with an empty string.
            if (refreshToken.isNotBlank()) editor.putString("refresh_token", refreshToken)
            editor.apply()

            Log.i(TAG, "Android signed into Google account $email (tag=$tag)")
            _state.value = _state.value.copy(
                signingIn = false, signedIn = true,
                sub = sub, email = email, name = name, accountTag = tag, errorMessage = null,
            )
        } catch (e: Exception) {
            Log.e(TAG, "Google token exchange failed: ${e.message}")
            _state.value = _state.value.copy(
                signingIn = false,
                errorMessage = "Lỗi đăng nhập Google: ${e.message}",
            )
        }
    }

    // ── Token / account access ───────────────────────────────────────────

    /**
     * Return a currently-valid id_token (refreshing silently if the cache is
     * within 60 s of expiry). null when signed out or refresh fails.
     */
    fun getFreshIdToken(context: Context): String? {
        init(context)
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val cached = prefs.getString("id_token", null)
        val exp = prefs.getLong("id_token_exp", 0L)
        val nowSec = System.currentTimeMillis() / 1000
        // The cache is used when exp is unknown (0) or more than 60 s remain. With exp = 1000, a
        // nowSec of 939 returns the cache (999 < 1000), while 940 triggers a refresh.
        if (!cached.isNullOrBlank() && (exp == 0L || nowSec + 60 < exp)) return cached

        // Cache missing or near expiry: try a silent refresh.
        val refreshed = forceRefreshIdToken(app)
        if (!refreshed.isNullOrBlank()) return refreshed

        // If refresh failed but the cache is still inside its real expiry
        // window, keep using it rather than dropping to null on a single
        // transient error. Only an HttpStatusException with 400/401 (auth
        // rejection from Google) drops the session, and that branch handled
        // the state cleanup inside forceRefreshIdToken.
        return if (!cached.isNullOrBlank() && exp > 0 && nowSec < exp) cached else null
    }

    /**
     * FORCE a refresh of the id_token regardless of the cache. Returns null
     * when there is no refresh_token or the refresh fails; on an auth
     * rejection (HTTP 400/401) the local session is also dropped.
     */
    fun forceRefreshIdToken(context: Context): String? = synchronized(refreshLock) {
        init(context)
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val refresh: String? = prefs.getString("refresh_token", null)
        if (refresh.isNullOrBlank()) return null
        val nowSec = System.currentTimeMillis() / 1000
        try {
            val form = mapOf(
                "client_id" to CLIENT_ID,
                "grant_type" to "refresh_token",
                "refresh_token" to refresh,
            )
            val resp = postForm(TOKEN_ENDPOINT, form)
            val fresh = resp.optString("id_token")
            if (fresh.isNotBlank()) {
                // Without an `exp` claim, assume roughly one hour of validity.
                val claims = decodeJwtPayload(fresh)
                // If the token has no exp claim, it is given 3500 s from now. For example, nowSec
                // = 1000 gives exp = 4500.
                val exp = claims.optLong("exp", 3500L + nowSec)
                prefs.edit().putString("id_token", fresh).putLong("id_token_exp", exp).apply()
                return fresh
            }
        } catch (e: HttpStatusException) {
            // 400/401 mean Google refused the refresh_token — drop the local
            // session so the UI asks to re-sign-in. Any other code is treated
            // as transient and the refresh_token is kept intact.
            Log.w(TAG, "Silent Google token refresh rejected (HTTP ${e.code}): ${e.body}")
            // Only 400 and 401 end the session. Other status codes leave the refresh_token for a
            // later attempt.
            if (e.code == 400 || e.code == 401) {
                val autoConnect = _state.value.autoConnectEnabled
                // clear() also wipes any pending sign-in keys and the refresh_token. Only the
                // auto-connect toggle survives.
                prefs.edit().clear().putBoolean("auto_connect", autoConnect).apply()
                _state.value = GoogleAccountState(
                    autoConnectEnabled = autoConnect,
                    errorMessage = "Phiên đăng nhập Google đã hết hạn — vui lòng đăng nhập lại",
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "Silent Google ID token refresh failed: ${e.message}")
        }
        return null
    }

    // ── Toggles / sign-out ───────────────────────────────────────────────

    fun setAutoConnectEnabled(context: Context, enabled: Boolean) {
        init(context)
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean("auto_connect", enabled).apply()
        _state.value = _state.value.copy(autoConnectEnabled = enabled)
    }

    fun signOut(context: Context) {
        val autoConnect = _state.value.autoConnectEnabled
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().clear().putBoolean("auto_connect", autoConnect).apply()
        // The state returns to its defaults with signedIn false and empty fields. Only the
        // auto-connect toggle carries over.
        _state.value = GoogleAccountState(autoConnectEnabled = autoConnect)
    }

    /**
     * E2E-only: inject a Google account session directly, bypassing the
     * browser OAuth flow. Strictly gated on FLAG_DEBUGGABLE so it can never
     * fire in a release.
     */
    fun debugInjectTestAccount(context: Context, sub: String, email: String, idToken: String) {
        // This checks the app's debuggable flag, so in a non-debuggable build the call returns
        // without touching prefs or state.
        if ((context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0) return
        init(context)
        val tag = computeAccountTag(sub)
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString("sub", sub)
            .putString("email", email)
            .putString("name", "DrabeFen E2E User")
            .putString("account_tag", tag)
            .putString("id_token", idToken)
            .putLong("id_token_exp", System.currentTimeMillis() / 1000 + 7200)
            .putBoolean("auto_connect", true)
            .apply()
        _state.value = GoogleAccountState(
            signedIn = true, sub = sub, email = email, name = "DrabeFen E2E User",
            accountTag = tag, autoConnectEnabled = true,
        )
        Log.i(TAG, "Debug E2E Google account injected: $email (tag=$tag)")
    }

    // ── HTTP / JWT helpers ───────────────────────────────────────────────

    private fun decodeJwtPayload(jwt: String): JSONObject {
        // Only the payload segment is read, so a token with two segments is accepted and no
        // signature is checked here.
        val parts: List<String> = jwt.split(".")
        // A JWT is three dot-separated base64url segments (header.payload.signature);
        // the claims (sub, email, exp …) live in the middle payload segment,
        // which is what we decode below.
        require(parts.size >= 2) { "JWT không hợp lệ" }
        // JWT segments are unpadded base64url, which is why URL_SAFE is needed. A malformed
        // segment throws, and callers catch it.
        val payload = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), Charsets.UTF_8)
        return JSONObject(payload)
    }

    private fun postForm(urlStr: String, params: Map<String, String>): JSONObject {
        // Keys and values are form-encoded as UTF-8, so characters such as '/' or '+' in a code or
        // token arrive intact.
        val body = params.entries.joinToString("&") { (k, v) -> URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8") }
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 15000
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        }
        return try {
            // The body is written before responseCode is read, because reading the code completes
            // the request.
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }
            val code = conn.responseCode
            // errorStream can be null on some failures, and in that case the body text becomes
            // empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.let {
                BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { r -> r.readText() }
            }.orEmpty()
            // Non-2xx (e.g. 401 for a revoked refresh_token) → typed exception so
            // forceRefreshIdToken can drop the session instead of treating it
            // as transient.
            if (code !in 200..299) throw HttpStatusException(code, text)
            // A 2xx body that is not JSON throws here, and both callers catch it.
            JSONObject(text)
        } finally {
            conn.disconnect()
        }
    }
}
