package com.drabefen.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun starts() {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { true }
        c.pause().stop().destroy()
    }
}
