/*
 * Exercises Google sign-in end to end in MainActivity. The test clicks the sign-in control, pops
 * the ACTION_VIEW intent the app started, has oauth answer it with a redirect URI, and feeds that
 * URI back to the running activity as a new intent. Setup points GoogleAuthManager's token
 * endpoint property at oauth and signs out before building the activity. Teardown destroys the
 * activity before signing out and clearing the property, so each test starts with no stored
 * account. The tests cover refused and forged redirects, token caching and refresh, sign-out, and
 * auto-connect to a PC that reports the same account sub.
 */
package com.drabefen.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.drabefen.app.auth.GoogleAuthManager
import com.drabefen.app.network.ConnectionService
import com.drabefen.stubs.GoogleOAuthStandIn
import com.drabefen.stubs.PcStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class GoogleAuthTest : PhoneWithPc() {
    // The activity is built by Robolectric, not ActivityScenario: MainActivity.setIntent(redirect) would make the
    // scenario lose sight of it, and ActivityController.newIntent delivers the redirect as Android does.
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var app: ActivityController<MainActivity>
    /**
     * Started as each test instance is built, since JUnit makes a new instance per test; the
     * matching close() runs in signOutAndClose.
     */
    private val oauth = GoogleOAuthStandIn().start()
    private val auth = GoogleAuthManager

    override fun makePc() = PcStandIn(beaconIntervalMs = 300)

    @Before
    fun pointAtStandIn() {
        // Set before signOut and activity setup so that every token request this test causes is
        // sent to oauth's endpoint.
        System.setProperty(GoogleAuthManager.TOKEN_ENDPOINT_PROPERTY, oauth.tokenEndpoint)
        auth.signOut(ctx)
        // Switched on here so that the single click in signOutAndClearsAccount... flips it to
        // false, which is the value that test asserts survives sign-out.
        auth.setAutoConnectEnabled(ctx, true)
        // setup() drives create, start and resume, so the Compose content exists before the first
        // click.
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun signOutAndClose() {
        // The activity is torn down first so it is no longer observing auth state when signOut
        // changes it.
        app.pause().stop().destroy()
        auth.signOut(ctx)
        System.clearProperty(GoogleAuthManager.TOKEN_ENDPOINT_PROPERTY)
        oauth.close()
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun awaitText(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** The browser's part: the app's ACTION_VIEW sign-in page, answered by the stand-in with the redirect URI. */
    private fun browse(refuse: Boolean = false): String {
        val started = shadowOf(RuntimeEnvironment.getApplication())
        // nextStartedActivity removes each queued intent and returns null when none is left, which
        // ends the sequence; intents before the first ACTION_VIEW are consumed and skipped, and
        // first() throws if no ACTION_VIEW was started.
        val view = generateSequence { started.nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        // refuse = true asks oauth for a redirect carrying an error; the first test expects the
        // cancelled message with access_denied in it.
        return oauth.authorize(view.dataString!!, refuse)
    }

    /** The browser opens the redirect URI: it reaches the running MainActivity (singleTop) as a new intent. */
    private fun redirect(uri: String) = app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))

    private fun signIn() {
        click("Đăng nhập Google")
        redirect(browse())
        // Waits on the manager's state flow rather than on screen text, so it returns once the
        // code exchange has finished.
        waitUntil(what = "signed in") { auth.state.value.signedIn }
    }

    @Test
    fun signsInThroughBrowserRedirect() {
        click("Đăng nhập Google")
        redirect(browse(refuse = true))
        awaitText("Đăng nhập Google bị hủy (access_denied)")
        click("Đăng nhập Google")
        // Rewriting the state parameter to "forged" makes the redirect's state differ from the one
        // the app put in its sign-in URL, and the invalid-session message is expected.
        redirect(browse().replace(Regex("state=\\w+"), "state=forged"))
        awaitText("Phiên đăng nhập Google không hợp lệ")
        signIn()
        awaitText("Đã đăng nhập: ${oauth.email}")
        val st = auth.state.value
        // Sub, name and account tag are compared as one list so a failure shows all three values
        // at once.
        assertEquals(listOf(oauth.sub, oauth.name, auth.computeAccountTag(oauth.sub)), listOf(st.sub, st.name, st.accountTag))
        assertNull(st.errorMessage)
    }

    @Test
    fun idTokenCachedRefreshedNearExpiryAndSessionDroppedWhenRefused() {
        // A 30-second lifetime makes the issued token near expiry from the start, so the next
        // getFreshIdToken attempts a refresh.
        oauth.lifetimeSec = 30
        signIn()
        // Refresh fails for want of the endpoint: the still-valid cached token is used, the session kept.
        System.setProperty(GoogleAuthManager.TOKEN_ENDPOINT_PROPERTY, "http://127.0.0.1:9/token")
        // The refresh cannot reach port 9, yet the call still returns the cached token, which is
        // still valid, and the session stays signed in.
        val nearExpiry = auth.getFreshIdToken(ctx)!!
        assertTrue(auth.state.value.signedIn)
        System.setProperty(GoogleAuthManager.TOKEN_ENDPOINT_PROPERTY, oauth.tokenEndpoint)
        // With the endpoint restored and a one-hour lifetime, the next call refreshes and returns
        // a token different from nearExpiry.
        oauth.lifetimeSec = 3600
        val fresh = auth.getFreshIdToken(ctx)
        assertNotEquals(nearExpiry, fresh)
        // The last request oauth saw must be a refresh_token grant, not a new code exchange.
        assertEquals("refresh_token", oauth.tokenRequests.last()["grant_type"])
        // A third call inside the new lifetime returns the same token and sends no request, so the
        // request count is unchanged.
        val requests = oauth.tokenRequests.size
        assertEquals(fresh, auth.getFreshIdToken(ctx))
        assertEquals(requests, oauth.tokenRequests.size)
        // Once oauth revokes everything, a forced refresh is refused; the manager returns null,
        // drops the session and sets an error message containing "hết hạn".
        oauth.revokeAll()
        assertNull(auth.forceRefreshIdToken(ctx))
        assertFalse(auth.state.value.signedIn)
        assertTrue(auth.state.value.errorMessage!!.contains("hết hạn"))
        assertNull(auth.getFreshIdToken(ctx))
    }

    @Test
    fun signOutClearsAccountAndKeepsAutoConnectSwitch() {
        signIn()
        click("Tự động kết nối PC cùng tài khoản")
        click("Đăng xuất")
        val st = auth.state.value
        assertEquals(listOf(false, "", "", false), listOf(st.signedIn, st.email, st.accountTag, st.autoConnectEnabled))
        // The default here is true, so the assertion passes only if the preference was explicitly
        // stored as false.
        assertFalse(ctx.getSharedPreferences("drabefen_google_auth", Context.MODE_PRIVATE).getBoolean("auto_connect", true))
        assertNull(auth.getFreshIdToken(ctx))
        awaitText("Đăng nhập Google")
    }

    @Test
    fun autoConnectsToPcOfSameAccountRefreshingAnExpiredToken() {
        // A lifetime of -60 s makes oauth issue tokens already expired by 60 s, so the first
        // pair_request carries an expired token.
        oauth.lifetimeSec = -60
        signIn()
        ConnectionService.clearManualDisconnect()
        // The PC refuses the expired token it is first sent; the refresh that follows gets a valid one.
        pc.onFrame = { if (it.has("googleIdToken")) oauth.lifetimeSec = 3600 }
        // The PC reports the signed-in account's sub, the condition this test relies on for an
        // automatic connect.
        pc.accountSub = oauth.sub
        val connect = startedService(ConnectionService.ACTION_CONNECT)
        // The intent the app started on its own carries no PIN extra: pairing depends only on the
        // ID token.
        assertFalse(connect.hasExtra(ConnectionService.EXTRA_PIN))
        service.withIntent(connect).startCommand(0, 1)
        waitUntil(what = "connected") { ConnectionService.uiState.value.connected }
        val pairs = pc.frames.filter { it.optString("type") == "pair_request" }
        // Two pair requests are expected: the one with the expired token that the PC refuses, and
        // the retry after refresh. Neither carries a PIN, and both carry a token.
        assertEquals(2, pairs.size)
        assertTrue(pairs.all { it.isNull("pin") && it.has("googleIdToken") })
    }
}
