package com.drabefen.app

import com.drabefen.app.network.ConnectionService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectionServiceTest : PhoneWithPc() {

    @Test
    fun pairsWithPinAndSavesTokenFingerprintAndLastIp() {
        connectAndWait(ip = "127.0.0.2")
        val st = ConnectionService.uiState.value
        assertEquals(pc.serverName, st.serverName)
        assertEquals(pc.pin, pc.lastPairRequest!!.getString("pin"))
        val token = pc.issuedTokens.single()
        assertEquals(token, prefs().getString("token_127.0.0.2", null))
        assertEquals(pc.fingerprint, prefs().getString("tofu_fp_127.0.0.2", null))
        assertEquals("127.0.0.2", prefs().getString("last_ip", null))
        assertTrue(awaitPcFrame("device_status").has("batteryLevel"))
    }
}
