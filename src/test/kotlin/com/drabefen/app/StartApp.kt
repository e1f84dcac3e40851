package com.drabefen.app

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.drabefen.app.network.ConnectionService
import com.drabefen.stubs.PcStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command, not a test of the suite (its name matches none of surefire's patterns):
 * `mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`. It starts the stand-in PC, opens
 * MainActivity under Robolectric (in the loopback-only namespace, like every test JVM), prints the screen once the
 * PC is discovered, taps the PC with its PIN and prints the screen again once connected.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun SemanticsNode.texts(): List<String> =
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.let { "✎ [$it]" }) +
            config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.texts() }

    private fun show(title: String) {
        println("\n===== $title =====")
        rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().texts().forEach { println("  $it") }
    }

    private fun await(text: String) = rule.waitUntil(30_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun start() {
        val pc = PcStandIn(beaconIntervalMs = 1000).start()
        val service = Robolectric.buildService(ConnectionService::class.java).create()
        try {
            println("PC stand-in '${pc.serverName}' at ${pc.advertisedIp}:${pc.controlPort}")
            println("PIN: ${pc.pin}\nFingerprint: ${pc.fingerprint}\nQR: ${pc.qrPayload()}")
            await(pc.serverName)
            show("MainActivity: PC discovered")
            rule.onNodeWithText("Mã PIN").performTextInput(pc.pin)
            rule.onNodeWithText(pc.serverName).performClick()
            // Robolectric starts no service by itself: the screen's intent goes to ConnectionService as Android would.
            service.withIntent(startedService(ConnectionService.ACTION_CONNECT)).startCommand(0, 1)
            await("Đã kết nối")
            show("MainActivity: connected with the PIN")
        } finally {
            service.destroy()
            pc.close()
        }
    }
}
