package eu.torrilor.doorbell

import android.app.Activity
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The start, not a test (see README): opens the setup screen as Android's launcher would, prints
 * it, then makes the taps in -Dtapy: "hint=value" types into that field, any other presses that button.
 */
@RunWith(RobolectricTestRunner::class)
class Spustenie {
    @Test
    fun spusti() {
        val aktivita = Robolectric.buildActivity(NastavenieActivity::class.java).setup().get()
        pockaj(aktivita)
        vypis(aktivita)
        for (tap in System.getProperty("tapy", "").split(';').filter { it.isNotBlank() }) {
            println("\n>>> $tap")
            tukni(aktivita, tap)
            pockaj(aktivita)
            vypis(aktivita)
        }
    }

    private fun vypis(aktivita: Activity) {
        println("==========")
        texty(aktivita).forEach(::println)
        ShadowToast.getTextOfLatestToast()?.let { println("(toast: $it)") }
        shadowOf(aktivita.getSystemService(NotificationManager::class.java)).allNotifications.lastOrNull()
            ?.let { println("(notifikácia: ${it.extras.getCharSequence("android.title")})") }
    }
}

fun vsetkyViewy(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { vsetkyViewy(view.getChildAt(it)) } else emptyList()

/** The screen's texts in order: buttons in brackets, fields as "hint: text". */
fun texty(aktivita: Activity): List<String> = vsetkyViewy(aktivita.window.decorView).filterIsInstance<TextView>().map {
    when (it) {
        is Button -> "[${it.text}]"
        is EditText -> "${it.hint}: ${it.text}"
        else -> it.text.toString()
    }
}

fun tukni(aktivita: Activity, tap: String) {
    val viewy = vsetkyViewy(aktivita.window.decorView)
    val (hint, hodnota) = tap.split('=', limit = 2).let { it[0] to it.getOrNull(1) }
    if (hodnota != null) viewy.filterIsInstance<EditText>().first { it.hint == hint }.setText(hodnota)
    else viewy.filterIsInstance<Button>().first { it.text == tap }.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Lets the main looper run until no text ends with "…" (a token or a server reply still awaited), 5 s at most. */
fun pockaj(aktivita: Activity) {
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idle()
        if (texty(aktivita).none { it.endsWith("…") }) return
        Thread.sleep(50)
    }
}
