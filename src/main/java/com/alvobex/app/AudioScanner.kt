/*
 * Plays a chirp through the phone's speaker while capturing it with the microphone, and returns
 * the captured samples with loudness statistics. record() picks the first capture source that
 * initializes, in the order UNPROCESSED, VOICE_RECOGNITION, MIC. It turns off gain, noise and echo
 * effects on that session, loads the whole chirp into a static AudioTrack and raises the media
 * stream volume. It then reads the microphone in blocks, drops a warm-up span and leading zero
 * samples, starts playback once the preroll span is filled, and stops at the protocol's total
 * length. A finally block stops and releases every resource and restores the earlier stream
 * volume, and only then are the peak and clipping runs computed.
 */
package com.alvobex.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.SystemClock

/**
 * Pušta chirp na ugrađeni zvučnik i istovremeno ga snima mikrofonom,
 * uz isključene AGC/NS/AEC efekte gdje je to moguće.
 */
class AudioScanner(private val ctx: Context) {

    private val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Result of one capture; samples is always completely filled, holding totalRecordMs of audio
     * after the skipped warm-up and leading zeros.
     */
    class Recording(
        val samples: ShortArray,
        val sampleRate: Int,
        val source: String,
        val effectsDisabled: List<String>,
        /** najveći |amplitude| — dokaz da je uopšte bilo zvuka */
        val peak: Int,
        /** koliko puta je 3+ uzorka zaredom uletelo u mikrofonski opseg */
        val clippedRuns: Int,
        val gain: Float,
    ) {
        /**
         * A single counted clipping run is enough, and so is a peak of at least NEAR_CLIP with no
         * runs, e.g. peak 32100 and clippedRuns 0 still gives true.
         */
        val tooLoud: Boolean get() = clippedRuns > 0 || peak >= NEAR_CLIP
    }

    /**
     * Any property value other than the exact string "true", including a missing one, gives false,
     * and then UNPROCESSED is left out of record()'s source list.
     */
    fun unprocessedSupported(): Boolean =
        am.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) == "true"

    /** Naziv spoljnog audio uređaja (žičani, Bluetooth, USB…) ili null. */
    fun externalOutput(): String? {
        // Only these output types count as external; the first matching device in getDevices order
        // is the one reported.
        val external = setOf(
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE,
        )
        val device = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .firstOrNull { it.type in external } ?: return null
        // A missing or blank product name falls back to a generic label, so a non-null result
        // always means an external output was found.
        return device.productName?.toString()?.takeIf { it.isNotBlank() }
            ?: "vanjski audio uređaj"
    }

    /** @param gain jačina AudioTrack-a (ograničena na 0.05–1). */
    fun record(chirp: ShortArray, protocol: Protocol, gain: Float = 1f): Recording {
        val rate = ChirpCache.SAMPLE_RATE
        // A non-positive result means this rate and format cannot be captured, so the scan stops
        // before any device is opened.
        val minRec = AudioRecord.getMinBufferSize(
            rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minRec <= 0) {
            throw ScanError("Mikrofon ovog telefona ne podržava snimanje na $rate Hz.")
        }
        // rate * 2 / 5 bytes is 200 ms of 16-bit mono (2 bytes × rate / 5 samples), e.g. 19200
        // bytes at 48000 Hz, which wins over minRec * 4 whenever that is smaller.
        val bufBytes = maxOf(minRec * 4, rate * 2 / 5) // bar 200ms

        val sources = buildList {
            if (unprocessedSupported())
                add(MediaRecorder.AudioSource.UNPROCESSED to "UNPROCESSED")
            add(MediaRecorder.AudioSource.VOICE_RECOGNITION to "VOICE_RECOGNITION")
            add(MediaRecorder.AudioSource.MIC to "MIC")
        }
        var record: AudioRecord? = null
        var sourceName = ""
        // The first source whose AudioRecord initializes wins, and its label is stored in the
        // result.
        for ((code, name) in sources) {
            val r = tryCreateRecord(code, rate, bufBytes)
            if (r != null) { record = r; sourceName = name; break }
        }
        record ?: throw ScanError("Mikrofon nije dostupan (možda ga koristi druga aplikacija).")

        // The effect objects are kept here so they stay alive during capture and are released
        // afterwards.
        val disabled = mutableListOf<AudioEffect>()
        val disabledNames = disableEffects(record.audioSessionId, disabled)

        // Snimaj ugrađenim mikrofonom ako je prijavljen.
        val builtinMic = am.getDevices(AudioManager.GET_DEVICES_INPUTS)
            .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }
        // If no built-in mic is listed, the system's default input routing stays in place.
        builtinMic?.let { record.setPreferredDevice(it) }

        // AudioTrack kao medij (STREAM_MUSIC), statički bafer s cijelim chirpom.
        val track = try {
            // In MODE_STATIC the buffer of chirp.size * 2 bytes holds the entire 16-bit chirp, so
            // play() needs no further writes.
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build())
                .setAudioFormat(AudioFormat.Builder()
                    .setSampleRate(rate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build())
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(chirp.size * 2)
                .build()
        } catch (e: Exception) {
            // The finally block below is not active yet, so the recorder and effects acquired so
            // far are released here.
            record.release(); disabled.forEach { it.release() }
            throw ScanError("Zvučnik nije dostupan: ${e.message}")
        }
        track.write(chirp, 0, chirp.size)
        // Usmjeri izlaz na ugrađeni zvučnik ako je prijavljen.
        val builtinSpeaker = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
        builtinSpeaker?.let { track.setPreferredDevice(it) }
        // Eksplicitna jačina na AudioTrack-u (ne zavisi od stream volume).
        track.setVolume(gain.coerceIn(0.05f, 1f))
        // Podigni glasnoću streama na VOLUME_FRACTION dok traje snimanje.
        val volBefore = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        try {
            // Target volume is rounded up, e.g. a maximum of 15 gives ceil(12.75) = 13; if the
            // change is refused, playback runs at the current volume.
            am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.ceil(maxVol * VOLUME_FRACTION).toInt(), 0)
        } catch (_: SecurityException) { }

        // Playback starts once this many kept samples are stored, e.g. 300 ms preroll at 48000 Hz
        // gives 14400 samples.
        val chirpStart = protocol.prerollMs * rate / 1000
        val total = protocol.totalRecordMs * rate / 1000
        val out = ShortArray(total)
        val readBuf = ShortArray(960) // 20 ms
        var written = 0                        // uzoraka zapisano u out
        var warm = 0                           // preskočenih uzoraka na početku
        try {
            record.startRecording()
            // startRecording() ne mora baciti grešku; provjeri stvarno stanje.
            if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                throw ScanError("Mikrofon je zauzet. Zatvorite druge aplikacije koje snimaju zvuk.")
            }
            var playing = false
            // The budget is the total length plus both skip spans plus 3 s of slack, and it is
            // checked only after each read returns.
            val deadline = SystemClock.elapsedRealtime() + protocol.totalRecordMs + WARMUP_MS + MAX_LEADING_ZERO_MS + 3000
            while (written < total) {
                val n = record.read(readBuf, 0, readBuf.size)
                if (n < 0) throw ScanError("Greška pri čitanju mikrofona (kod $n).")
                if (SystemClock.elapsedRealtime() > deadline) {
                    throw ScanError("Snimanje je isteklo — mikrofon ne isporučuje podatke.")
                }
                // Each sample skipped in either phase raises warm, so zero skipping ends once warm
                // reaches (WARMUP_MS + MAX_LEADING_ZERO_MS) worth of samples, e.g. 27840 at 48000
                // Hz. It also ends at the first non-zero sample, because written then becomes
                // positive.
                for (i in 0 until n) {
                    val s = readBuf[i]
                    // Preskoči zagrijavanje, a zatim i vodeće nule (najviše MAX_LEADING_ZERO_MS).
                    if (warm < WARMUP_MS * rate / 1000 ||
                        (written == 0 && s.toInt() == 0 && warm < (WARMUP_MS + MAX_LEADING_ZERO_MS) * rate / 1000)) { warm++; continue }
                    // A block can hold more samples than remain, so the surplus is dropped.
                    if (written < total) out[written++] = s
                }
                // The check runs once per block, so playback can start up to one block after
                // chirpStart; with chirpStart 0 it starts after the first read, even while warm-up
                // is still being skipped.
                if (!playing && written >= chirpStart) { track.play(); playing = true }
            }
            // Reached only when chirpStart is larger than total, since the loop otherwise passes
            // chirpStart.
            if (!playing) throw ScanError("Chirp nije pušten.")
        } finally {
            // Each step ignores its own failure, so the later releases and the volume restore
            // still run.
            try { record.stop() } catch (_: Exception) {}
            try { track.stop() } catch (_: Exception) {}
            record.release(); track.release()
            disabled.forEach { try { it.release() } catch (_: Exception) {} }
            // Vrati glasnoću koju je korisnik imao prije testa.
            try { am.setStreamVolume(AudioManager.STREAM_MUSIC, volBefore, 0) }
            catch (_: Exception) {}
        }

        // Runs of consecutive samples at or above CLIP_LEVEL are counted once, when the third
        // sample is reached, e.g. five clipped samples in a row add 1.
        var peak = 0
        var runs = 0
        var run = 0
        for (i in 0 until total) {
            val a = Math.abs(out[i].toInt())
            if (a > peak) peak = a
            if (a >= CLIP_LEVEL) { run++; if (run == 3) runs++ } else run = 0
        }
        return Recording(out, rate, sourceName, disabledNames, peak, runs, gain)
    }

    /**
     * Returns null if construction throws or the recorder does not reach STATE_INITIALIZED,
     * releasing it in the second case, so the caller moves on to the next source.
     */
    private fun tryCreateRecord(source: Int, rate: Int, bufBytes: Int): AudioRecord? {
        return try {
            val r = AudioRecord(source, rate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufBytes)
            if (r.state == AudioRecord.STATE_INITIALIZED) r else {
                r.release(); null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Each effect is tried on its own, so an unavailable, null or failing effect does not stop the
     * others. Only the effects actually disabled are named and added to keep, which the caller
     * must release.
     */
    private fun disableEffects(session: Int, keep: MutableList<AudioEffect>): List<String> {
        val names = mutableListOf<String>()
        try {
            if (AutomaticGainControl.isAvailable()) {
                AutomaticGainControl.create(session)?.let { it.setEnabled(false); keep.add(it); names.add("AGC") }
            }
        } catch (_: Exception) {}
        try {
            if (NoiseSuppressor.isAvailable()) {
                NoiseSuppressor.create(session)?.let { it.setEnabled(false); keep.add(it); names.add("NS") }
            }
        } catch (_: Exception) {}
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                AcousticEchoCanceler.create(session)?.let { it.setEnabled(false); keep.add(it); names.add("AEC") }
            }
        } catch (_: Exception) {}
        return names
    }

    companion object {
        /** Koliko ms uzoraka se preskače na početku snimanja. */
        const val WARMUP_MS = 80
        /** Najviše ms vodećih nula koje se dodatno preskaču nakon zagrijavanja. */
        const val MAX_LEADING_ZERO_MS = 500
        /** Udio maksimalne glasnoće streama tokom snimanja. */
        const val VOLUME_FRACTION = 0.85
        /** Prag |amplitude| od kojeg se uzorak smatra odsječenim. */
        const val CLIP_LEVEL = 32440
        /** Blizu opsega — vrijedi upozoriti prije nego stvarno ispuca. */
        const val NEAR_CLIP = 32000
    }
}
