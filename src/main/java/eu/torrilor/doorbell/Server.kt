package eu.torrilor.doorbell

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

// Klient servera bytu. Stav (kluc relacie, nazov zariadenia, FCM token) je v preferenciach "torrilor".
object Server {

    private const val NAZOV = "nazov"
    private const val KLUC = "kluc"

    private fun nastavenia(context: Context) = context.getSharedPreferences("torrilor", Context.MODE_PRIVATE)

    fun nazovZariadenia(context: Context): String = nastavenia(context).getString(NAZOV, "") ?: ""

    fun ulozNazovZariadenia(context: Context, nazov: String) {
        nastavenia(context).edit().putString(NAZOV, nazov).apply()
    }

    fun jePrihlaseny(context: Context) = nastavenia(context).getString(KLUC, null) != null

    fun prihlasANahlas(context: Context, email: String, heslo: String, hotovo: (Boolean, String) -> Unit) =
        vPozadi(hotovo) {
            val (kod, kluc) = posli(context, "prihlasenie", "email" to email, "heslo" to heslo)
            when (kod) {
                200 -> {
                    nastavenia(context).edit().putString(KLUC, kluc).apply()
                    nahlas(context)
                }
                401 -> false to "Nesprávny e-mail alebo heslo"
                else -> false to "Server odpovedal chybou $kod"
            }
        }

    fun nahlasSUlozenym(context: Context, hotovo: (Boolean, String) -> Unit) = vPozadi(hotovo) { nahlas(context) }

    // Kluc sa zabudne hned; serveru sa to oznami v pozadi a na odpoved sa neceka.
    fun odhlas(context: Context) {
        val p = nastavenia(context)
        val kluc = p.getString(KLUC, null) ?: return
        p.edit().remove(KLUC).apply()
        vPozadi({ _, _ -> }) {
            posli(context, "odhlasenie", "kluc" to kluc, "token" to (p.getString("fcm_token", null) ?: ""))
            true to ""
        }
    }

    private fun nahlas(context: Context): Pair<Boolean, String> {
        val p = nastavenia(context)
        val token = p.getString("fcm_token", null) ?: return false to "Token ešte nie je načítaný"
        val kluc = p.getString(KLUC, null) ?: return false to "Tablet zatiaľ nie je prihlásený k bytu"
        val (kod, _) = posli(context, "zariadenie", "kluc" to kluc, "token" to token, "nazov" to nazovZariadenia(context))
        return if (kod == 200) true to "Tablet je prihlásený k bytu, adresa nahlásená"
        else false to "Server odpovedal chybou $kod"
    }

    // Poziadavka bezi na vlakne v pozadi, vysledok ide na hlavne vlakno, lebo volajuci nim meni texty.
    private fun vPozadi(hotovo: (Boolean, String) -> Unit, praca: () -> Pair<Boolean, String>) {
        val hlavne = Handler(Looper.getMainLooper())
        Thread {
            val (ok, sprava) = try {
                praca()
            } catch (e: IOException) {
                false to "Server nedostupný: ${e.message}"
            }
            hlavne.post { hotovo(ok, sprava) }
        }.start()
    }

    // Formular POST s textovou odpovedou: vrati kod odpovede a jej telo.
    private fun posli(context: Context, cesta: String, vararg polia: Pair<String, String>): Pair<Int, String> {
        val spojenie = URL(context.getString(R.string.server_url) + cesta).openConnection() as HttpURLConnection
        try {
            spojenie.requestMethod = "POST"
            spojenie.doOutput = true
            spojenie.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            val telo = polia.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
            spojenie.outputStream.use { it.write(telo.toByteArray()) }
            val kod = spojenie.responseCode
            val odpoved = (if (kod < 400) spojenie.inputStream else spojenie.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            return kod to odpoved.trim()
        } finally {
            spojenie.disconnect()
        }
    }
}
