package com.welvorix.amazfitwatchface

import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = CatalogServer.start()
    }

    @Test
    fun homeListsTheServersFaces() {
        registerStorage()
        grantStorage()
        val activity = launch().get()
        val list = activity.faceList()
        waitFor("the faces") { list.adapter!!.itemCount == 5 }
        assertEquals(listOf("Neon Digits", "Classic Hands", "Pulse Runner", "Lunar Dial", "Minimal Time"), list.names())
    }
}
