package com.alvobex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import kotlin.math.roundToInt

/**
 * Logo firme koji korisnik sam uveze. Jedna PNG datoteka u internoj
 * memoriji, dekodira se po potrebi.
 */
object Branding {

    private const val FILE = "company_logo.png"
    private const val MAX_PX = 800

    fun logoFile(ctx: Context): File = File(ctx.filesDir, FILE)

    fun hasLogo(ctx: Context): Boolean = logoFile(ctx).isFile

    fun loadLogo(ctx: Context): Bitmap? =
        if (hasLogo(ctx)) BitmapFactory.decodeFile(logoFile(ctx).absolutePath) else null

    fun removeLogo(ctx: Context) {
        logoFile(ctx).delete()
    }

    /**
     * Dekodira uvezenu sliku uz otpornost na OOM (prvo samo dimenzije),
     * skalira na razuman maksimum i sprema kao PNG.
     * @throws IllegalArgumentException ako datoteka nije slika koja se može dekodirati.
     * @throws java.io.IOException pri grešci čitanja/pisanja.
     */
    fun importLogo(ctx: Context, uri: Uri) {
        // prvo samo granice, da velika slika ne zauzme previše memorije
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // If no stream opens, the bounds stay unset and the check below rejects the file.
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Odabrana datoteka nije slika." }

        var sample = 1
        // The power-of-two factor keeps the decoded side at most 1600 px. For example, a 4000 px
        // side gives sample 4, which decodes to 1000 px.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_PX * 2) sample *= 2

        val raw = ctx.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply {
                inSampleSize = sample
            })
        } ?: throw IllegalArgumentException("Slika se ne može pročitati.")

        val scaled = run {
            val maxSide = maxOf(raw.width, raw.height)
            if (maxSide <= MAX_PX) raw
            else {
                // For example, 1000×500 gives f = 0.8 and a result of 800×400.
                val f = MAX_PX.toFloat() / maxSide
                Bitmap.createScaledBitmap(
                    raw,
                    (raw.width * f).roundToInt().coerceAtLeast(1),
                    (raw.height * f).roundToInt().coerceAtLeast(1),
                    true,
                )
            }
        }
        // Writing to a temp file first keeps a failed compress from leaving a partial file under
        // the logo name.
        val tmp = File(ctx.filesDir, "$FILE.tmp")
        if (!tmp.outputStream().use { scaled.compress(Bitmap.CompressFormat.PNG, 100, it) }) {
            tmp.delete()
            throw java.io.IOException("Logo se ne može spremiti.")
        }
        // zamijeni stari logo; ako preimenovanje ne uspije, prvo obriši stari
        if (!tmp.renameTo(logoFile(ctx))) {
            logoFile(ctx).delete()
            tmp.renameTo(logoFile(ctx))
        }
    }
}
