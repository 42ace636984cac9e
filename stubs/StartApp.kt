// The start: Robolectric is this app's host here. StartApp starts the server stand-in on a free
// loopback port, builds MainActivity, points it at the stand-in through the app's own
// developer-mode address field, tries a licence and a scan, and prints the screen's texts.
// Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package com.alvobex.stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.alvobex.app.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private fun Activity.visible(): List<TextView> {
    val out = mutableListOf<TextView>()
    fun walk(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView) out += v
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(findViewById<View>(android.R.id.content)!!)
    return out
}

/** The texts that the screen shows, top to bottom; a field as [its text or hint]. */
fun Activity.screen(): List<String> = visible().mapNotNull {
    if (it is EditText) "[${it.text.ifEmpty { it.hint }}]" else it.text.toString().takeIf { t -> t.isNotEmpty() }
}

/** Idles the main looper, while the app's work runs, until the screen shows [text]. */
fun Activity.waitFor(text: String, seconds: Int = 30): String {
    repeat(seconds * 50) {
        shadowOf(Looper.getMainLooper()).idle()
        screen().firstOrNull { text in it }?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("Not on screen: $text\n" + screen().joinToString("\n"))
}

/** The shown view whose text is [text], or the field whose hint it is. */
fun Activity.view(text: String): TextView = visible().firstOrNull {
    it.text.toString() == text || (it is EditText && it.hint == text)
} ?: throw AssertionError("No view: $text\n" + screen().joinToString("\n"))

fun Activity.click(text: String) { view(text).performClick() }
fun Activity.type(hint: String, value: String) = view(hint).setText(value)

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = ServerStandIn().start()
        try {
            val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            app.click("Razvojni način: isključen")
            app.type("Adresa servera", server.url)
            app.type("Licencni ključ", "AAAA-BBBB-CCCC")
            app.click("Aktiviraj")
            app.waitFor("Licencni ključ ne postoji")
            app.click("SKENIRAJ")
            app.waitFor("Prijava je istekla")
            println((listOf(app.title.toString()) + app.screen()).joinToString("\n"))
        } finally {
            server.stop()
        }
    }
}
