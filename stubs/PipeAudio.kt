// STAND-IN for the phone's speaker, a pipe and the microphone under Robolectric, which has no audio
// device: the AudioTrack shadow accepts the static chirp and notes when play() starts; the
// microphone then hears the chirp directly plus its echo from the pipe set in code, over a low
// noise floor. With no pipe set, the microphone hears silence.
package com.alvobex.stubs

import android.media.AudioRecord
import android.media.AudioTrack
import java.util.Random
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/** A pipe of [lengthM] at [tempC]; [level] is how loud the speaker reaches the microphone. */
class Pipe(val lengthM: Double, val openEnd: Boolean, val tempC: Double = 20.0, val level: Double = 0.6) {
    private class Source(val record: AudioRecord, val pipe: Pipe) : ShadowAudioRecord.AudioRecordSource {
        private val rnd = Random(7)
        private val delay = (2 * pipe.lengthM / ServerStandIn.soundSpeed(pipe.tempC) * ServerStandIn.RATE).roundToLong()
        private var pos = 0L
        private var startAt = 0L
        private var chirp: ShortArray? = null
        private var volume = 1f

        fun play(samples: ShortArray, gain: Float) { chirp = samples; volume = gain; startAt = pos }

        override fun readInShortArray(buf: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
            for (i in 0 until size) {
                val k = pos++ - startAt
                var s = rnd.nextGaussian() * NOISE
                chirp?.let { c ->
                    fun at(j: Long) = if (j in c.indices) c[j.toInt()].toDouble() else 0.0
                    // Open end: inverted echo; closed end or blockage: same polarity, weaker.
                    s += pipe.level * volume * (at(k) + (if (pipe.openEnd) -0.5 else 0.3) * at(k - delay))
                }
                buf[off + i] = s.roundToInt().coerceIn(-32768, 32767).toShort()
            }
            return size
        }
    }

    companion object {
        const val NOISE = 20.0
        private var source: Source? = null

        /** The pipe that the microphone hears from now on; null for silence. */
        fun set(pipe: Pipe?) {
            source = null
            if (pipe == null) ShadowAudioRecord.clearSource()
            else ShadowAudioRecord.setSourceProvider { rec ->
                source?.takeIf { it.record === rec } ?: Source(rec, pipe).also { source = it }
            }
        }

        internal fun played(samples: ShortArray, gain: Float) { source?.play(samples, gain) }
    }
}

@Implements(AudioTrack::class)
class ShadowPipeAudioTrack : ShadowAudioTrack() {
    private var samples = ShortArray(0)
    private var gain = 1f

    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        samples = data.copyOfRange(offset, offset + size)
        return size
    }

    @Implementation
    protected fun native_setVolume(left: Float, right: Float) { gain = left }

    @Implementation
    override fun play() {
        super.play()
        Pipe.played(samples, gain)
    }

    companion object {
        @JvmStatic @Resetter
        fun reset() { Pipe.set(null); ShadowAudioTrack.resetTest() }
    }
}
