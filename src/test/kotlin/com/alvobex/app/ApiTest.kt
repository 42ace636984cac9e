/*
 * Tests Api and ChirpCache over real HTTP against a ServerStandIn started for each test, with
 * Prefs pointed at its URL and the server stopped after each test. The tests cover chirp caching
 * and rate checks, how refusals map to ApiException, and how a refused connection maps to
 * NetworkException.
 */
package com.alvobex.app

import com.alvobex.stubs.ServerStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val server = ServerStandIn().start()
    private val prefs = Prefs(ctx).apply { serverUrl = server.url }
    private val api = Api(prefs)

    @After fun stop() = server.stop()

    /**
     * Runs the block and returns its exception cast to T; no exception, or one of another type,
     * fails the test.
     */
    private inline fun <reified T : Throwable> thrown(block: () -> Unit): T =
        runCatching(block).exceptionOrNull() as? T ?: throw AssertionError("expected ${T::class.simpleName}")

    @Test
    fun chirpIsFetchedOnceThenLoadedFromTheCache() {
        val cache = ChirpCache(ctx)
        cache.ensure(api, 110, ChirpCache.CHIRP_MS)
        server.stop()
        cache.ensure(api, 110, ChirpCache.CHIRP_MS)   // nothing listening: served from the cache
        val (pcm, proto) = cache.load(110, ChirpCache.CHIRP_MS)
        // 48 samples per millisecond, i.e. the cached chirp is at 48 kHz.
        assertEquals(ChirpCache.CHIRP_MS * 48, pcm.samples.size)
        assertTrue(proto.fHighHz > proto.fLowHz && proto.rangeResolutionM > 0)
        assertEquals(proto.prerollMs + ChirpCache.CHIRP_MS + ChirpCache.MIN_TAIL_MS, proto.totalRecordMs)

        // Overwrites the cached chirp with the same samples at 44100 Hz; load must refuse that
        // rate.
        File(ctx.filesDir, "chirps/chirp_110_300.wav").writeBytes(Wav.write(pcm.samples, 44100))
        thrown<IllegalArgumentException> { cache.load(110, ChirpCache.CHIRP_MS) }
    }

    @Test
    fun refusalsBecomeApiExceptions() {
        val e = thrown<ApiException> { api.activate("AAAA-BBBB", "device") }
        assertEquals(404 to "LICENSE_NOT_FOUND", e.httpStatus to e.code)
        assertTrue(Texts.apiError(e).startsWith("Licencni ključ ne postoji"))
        // Prefs holds no token, so the scan request is refused as TOKEN_MISSING.
        assertEquals("TOKEN_MISSING", thrown<ApiException> { api.scan(JSONObject(), Wav.write(ShortArray(10), 48000)) }.code)
    }

    @Test
    fun refusedConnectionIsANetworkException() {
        server.stop()
        // The underlying IOException stays as the cause.
        assertTrue(thrown<NetworkException> { api.chirpParams(110, 300) }.cause is java.io.IOException)
    }
}
