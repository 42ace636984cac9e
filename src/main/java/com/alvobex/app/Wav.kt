package com.alvobex.app

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** WAV (RIFF, 16-bit PCM, mono): čitanje referentnog chirpa i zapis snimke za slanje. */
object Wav {
    class Pcm(val sampleRate: Int, val samples: ShortArray)

    /** @throws IllegalArgumentException ako to nije 16-bitni mono PCM WAV. */
    fun read(bytes: ByteArray): Pcm {
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        require(bytes.size >= 12 && String(bytes, 0, 4) == "RIFF" && String(bytes, 8, 4) == "WAVE") { "Nije WAV datoteka." }
        var rate = 0
        var pos = 12
        // Chunks are walked by their sizes, each padded to an even length; "fmt " must come first.
        while (pos + 8 <= bytes.size) {
            val id = String(bytes, pos, 4)
            val size = b.getInt(pos + 4)
            val body = pos + 8
            when (id) {
                "fmt " -> {
                    require(b.getShort(body).toInt() == 1 && b.getShort(body + 2).toInt() == 1 &&
                        b.getShort(body + 14).toInt() == 16) { "WAV mora biti 16-bitni mono PCM." }
                    rate = b.getInt(body + 4)
                }
                "data" -> {
                    require(rate > 0) { "WAV nema fmt zapis." }
                    val n = minOf(size, bytes.size - body) / 2
                    return Pcm(rate, ShortArray(n) { b.getShort(body + it * 2) })
                }
            }
            pos = body + size + (size and 1)
        }
        throw IllegalArgumentException("WAV nema podataka.")
    }

    fun write(samples: ShortArray, sampleRate: Int): ByteArray {
        val data = samples.size * 2
        val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(sampleRate).putInt(sampleRate * 2).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(data)
        samples.forEach { b.putShort(it) }
        return b.array()
    }
}
