/*
 * These Robolectric tests run on the test application's context and check three things: that Store
 * keeps only the newest history records, that Store lists pending uploads only as
 * audio-and-metadata pairs, and that Prefs saves, updates and clears a session. Each test builds
 * its own Store or Prefs on that context and judges them by their results after the calls.
 */
package com.alvobex.app

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Each record carries its ts in the first JSON and "s" plus that ts as scan_id in the second,
     * so records differ and only their ts can order them.
     */
    private fun record(ts: Long) = ScanRecord(JSONObject().put("ts", ts), JSONObject().put("scan_id", "s$ts"))

    @Test
    fun historyIsNewestFirstAndPruned() {
        val store = Store(ctx)
        (1..Store.MAX_HISTORY + 2L).shuffled().forEach { store.saveHistory(record(it)) }
        // The limit of 1000 is meant to sit above MAX_HISTORY, so the size of the result shows the
        // pruning and not this limit.
        val all = store.history(1000)
        assertEquals(Store.MAX_HISTORY, all.size)
        assertEquals(Store.MAX_HISTORY + 2L, all.first().ts)
        assertEquals(3L, all.last().ts)
    }

    @Test
    fun pendingListsOnlyWavJsonPairsOldestFirst() {
        val store = Store(ctx)
        store.savePending(byteArrayOf(1), JSONObject().put("ts", 20L))
        store.savePending(byteArrayOf(2), JSONObject().put("ts", 10L))
        // This JSON file is written by hand with no matching audio file, so the assertion below
        // requires pending() to leave it out.
        File(ctx.filesDir, "pending/0000000000030.json").writeText("{\"ts\":30}")
        // The saves ran with ts 20 and then ts 10, so the expected [10, 20] shows that pending()
        // sorts by ts and not by save order.
        assertEquals(listOf(10L, 20L), store.pending().map { it.meta.optLong("ts") })
        store.removePending(store.pending().first())
        assertEquals(listOf(20L), store.pending().map { it.meta.optLong("ts") })
        // No file named from the removed entry's 13-digit zero-padded ts may remain, whether audio
        // or JSON.
        assertTrue(File(ctx.filesDir, "pending").list()!!.none { it.startsWith("0000000000010") })
    }

    @Test
    fun sessionIsSavedAppliedAndCleared() {
        val prefs = Prefs(ctx)
        val before = System.currentTimeMillis()
        prefs.saveSession("KEY-1", JSONObject().put("access_token", "t").put("plan", "PRO_MONTHLY")
            .put("offline_grace_hours", 6).put("license_expires_at", "2030-01-01T00:00:00Z"))
        assertEquals("t", prefs.token)
        // No expires_at: a day from now.
        assertTrue(prefs.tokenExpiresAtMs - before in 86_400_000L..86_500_000L)
        assertEquals(6, prefs.offlineGraceHours)
        assertTrue(prefs.lastOnlineMs >= before)
        // applyAccount changes only the keys it is given. The plan stays PRO_MONTHLY,
        // scansRemaining becomes 4, and JSONObject.NULL clears licenseExpiresAt.
        prefs.applyAccount(JSONObject().put("scans_remaining", 4).put("license_expires_at", JSONObject.NULL))
        assertEquals("PRO_MONTHLY", prefs.plan)
        assertEquals(4, prefs.scansRemaining)
        assertNull(prefs.licenseExpiresAt)
        prefs.clearSession()
        assertNull(prefs.token); assertNull(prefs.plan)
        // clearSession drops the token and the plan but keeps the licence key and the grace hours.
        assertEquals("KEY-1", prefs.licenseKey)
        assertEquals(6, prefs.offlineGraceHours)
        // Without a token nothing is written.
        runCatching { prefs.saveSession("KEY-2", JSONObject().put("plan", "DEMO")) }
        assertNull(prefs.plan); assertEquals("KEY-1", prefs.licenseKey)
    }
}
