package eu.torrilor.doorbell

import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Zapisnik zvoneni (subor v filesDir) a dve kontroly povoleni pre nastavenie.
object Denik {

    private fun subor(context: Context) = File(context.filesDir, "zvonenia.txt")

    fun precitaj(context: Context): String = subor(context).let { if (it.exists()) it.readText() else "" }

    fun vymaz(context: Context) {
        subor(context).delete()
    }

    fun zapis(context: Context, text: String) {
        val cas = SimpleDateFormat("d.M.yyyy HH:mm:ss", Locale.ROOT).format(Date())
        subor(context).appendText("$cas  $text\n")
    }

    fun mozePrekryvat(context: Context) = Settings.canDrawOverlays(context)

    fun jeBezObmedzeniaBaterie(context: Context) =
        context.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(context.packageName)
}
