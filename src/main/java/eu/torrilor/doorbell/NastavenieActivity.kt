/*
 * Builds a scrollable setup screen entirely in code, with no layout file, showing device and
 * permission status, the Denik log, the FCM token and sign-in controls that go through Server.
 * onCreate adds every view to one vertical LinearLayout and keeps the ones it updates later in
 * lateinit fields. Only after that does it start the asynchronous token fetch; the result fills
 * tokenPole, is saved to preferences and triggers nahlasAdresu. onResume calls obnovStav, so the
 * five permission marks and the log refresh whenever the user returns from a system settings
 * screen. Two buttons deliver to BudikReceiver: one through an exact alarm 10 seconds later, one
 * through an immediate broadcast.
 */
package eu.torrilor.doorbell

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File

class NastavenieActivity : Activity() {

    /**
     * The lateinit view fields below are assigned only in onCreate, so any method that reads them
     * must run after onCreate has built the views.
     */
    private lateinit var stav: TextView
    private lateinit var zapisnikPole: TextView
    private lateinit var tokenPole: TextView
    private lateinit var prihlasenieStav: TextView
    private lateinit var nazovPole: EditText
    private lateinit var emailPole: EditText
    private lateinit var hesloPole: EditText
    /**
     * Stays null until the Firebase token task succeeds; if the task fails it remains null and
     * skopirujToken refuses to copy.
     */
    private var token: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val obsah = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // setPadding takes raw pixels, not dp, so the visible margin changes with screen
            // density.
            setPadding(50, 60, 50, 60)
            setBackgroundColor(Color.parseColor("#0c0a1a"))
        }

        TextView(this).apply {
            text = "Smart VISIONS — nastavenie tabletu"
            textSize = 24f
            setTextColor(Color.WHITE)
            obsah.addView(this)
        }

        Button(this).apply {
            text = "OTVORIŤ APLIKÁCIU"
            textSize = 18f
            setOnClickListener {
                // finish() removes this screen from the back stack, so pressing Back in
                // MainActivity does not return here.
                startActivity(Intent(this@NastavenieActivity, MainActivity::class.java))
                finish()
            }
            obsah.addView(this)
        }

        // Ak sa minule zhavarovala aplikacia, ukaz vypis chyby a tlacidlo na jeho zmazanie
        val padSubor = File(filesDir, "pad.txt")
        // The file is checked only while onCreate runs, so this section reflects the file's state
        // when the screen was built.
        if (padSubor.exists()) {
            TextView(this).apply {
                text = "\nPREDCHÁDZAJÚCI PÁD:\n"
                textSize = 16f
                setTextColor(Color.parseColor("#ff5e7a"))
                obsah.addView(this)
            }
            TextView(this).apply {
                text = padSubor.readText()
                textSize = 11f
                setTextColor(Color.parseColor("#ffc25e"))
                setTextIsSelectable(true)
                obsah.addView(this)
            }
            Button(this).apply {
                text = "Zmazať výpis pádu"
                setOnClickListener {
                    padSubor.delete()
                    // recreate() runs onCreate again; the file is now gone, so the heading, text
                    // and delete button are no longer added.
                    recreate()
                }
                obsah.addView(this)
            }
        }

        stav = TextView(this).apply { textSize = 14f; setTextColor(Color.parseColor("#9aa0bd")); obsah.addView(this) }

        TextView(this).apply {
            text = "\nPOSLEDNÉ ZVONENIA:"
            textSize = 14f
            setTextColor(Color.parseColor("#5ee7ff"))
            obsah.addView(this)
        }
        zapisnikPole = TextView(this).apply {
            textSize = 11f
            setTextColor(Color.parseColor("#9aa0bd"))
            setTextIsSelectable(true)
            obsah.addView(this)
        }
        Button(this).apply {
            text = "Vymazať zápisník"
            setOnClickListener {
                Denik.vymaz(this@NastavenieActivity)
                // Refreshes right away, because onResume would not run again while this screen
                // stays in front.
                obnovStav()
            }
            obsah.addView(this)
        }

        TextView(this).apply {
            text = "\nAdresa tohto tabletu pre server (FCM token):"
            textSize = 14f
            setTextColor(Color.parseColor("#5ee7ff"))
            obsah.addView(this)
        }
        tokenPole = TextView(this).apply {
            text = "zisťujem…"
            textSize = 10f
            setTextColor(Color.parseColor("#9aa0bd"))
            setTextIsSelectable(true)
            obsah.addView(this)
        }
        Button(this).apply {
            text = "Kopírovať token"
            setOnClickListener { skopirujToken() }
            obsah.addView(this)
        }

        TextView(this).apply {
            text = "\nPRIPOJENIE K BYTU:"
            textSize = 14f
            setTextColor(Color.parseColor("#5ee7ff"))
            obsah.addView(this)
        }
        prihlasenieStav = TextView(this).apply { textSize = 13f; setTextColor(Color.parseColor("#9aa0bd")); obsah.addView(this) }
        TextView(this).apply {
            text = "Názov tohto zariadenia — pod ním sa ukáže v zozname bytu"
            textSize = 12f
            setTextColor(Color.parseColor("#9aa0bd"))
            obsah.addView(this)
        }
        nazovPole = EditText(this).apply {
            hint = "napr. Tablet na stene"
            // Pre-fills the name saved earlier through Server.ulozNazovZariadenia, so an unchanged
            // field is saved back as the same value.
            setText(Server.nazovZariadenia(this@NastavenieActivity))
            setTextColor(Color.WHITE)
            setHintTextColor(Color.parseColor("#6b7194"))
            inputType = InputType.TYPE_CLASS_TEXT
            obsah.addView(this)
        }
        emailPole = EditText(this).apply {
            hint = "e-mail rezidenta"
            setTextColor(Color.WHITE)
            setHintTextColor(Color.parseColor("#6b7194"))
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            obsah.addView(this)
        }
        hesloPole = EditText(this).apply {
            hint = "heslo"
            setTextColor(Color.WHITE)
            setHintTextColor(Color.parseColor("#6b7194"))
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            obsah.addView(this)
        }
        Button(this).apply { text = "Prihlásiť tablet k bytu"; setOnClickListener { prihlasTablet() }; obsah.addView(this) }
        Button(this).apply {
            text = "Odhlásiť tablet"
            // The label is set as soon as odhlas returns, with no callback to confirm the result.
            setOnClickListener { Server.odhlas(this@NastavenieActivity); prihlasenieStav.text = "Tablet je odhlásený" }
            obsah.addView(this)
        }

        TextView(this).apply {
            text = "\nPOVOLENIA — treba všetkých päť:"
            textSize = 14f
            setTextColor(Color.parseColor("#5ee7ff"))
            obsah.addView(this)
        }

        Button(this).apply { text = "1) Povoliť celoobrazovkové zvonenie"; setOnClickListener { povolCeluObrazovku() }; obsah.addView(this) }
        Button(this).apply { text = "2) Povoliť presné budíky"; setOnClickListener { povolPresneBudiky() }; obsah.addView(this) }
        Button(this).apply { text = "3) Povoliť notifikácie"; setOnClickListener { povolNotifikacie() }; obsah.addView(this) }
        Button(this).apply { text = "4) Povoliť zobrazenie cez iné aplikácie"; setOnClickListener { povolPrekrytie() }; obsah.addView(this) }
        Button(this).apply { text = "5) Vypnúť šetrenie batérie pre túto appku"; setOnClickListener { povolBateriu() }; obsah.addView(this) }

        TextView(this).apply {
            text = "\nPotom zhasni displej a nechaj tablet zamknúť.\n"
            textSize = 14f
            setTextColor(Color.parseColor("#9aa0bd"))
            obsah.addView(this)
        }
        Button(this).apply {
            text = "PREBUĎ O 10 SEKÚND"
            textSize = 20f
            setOnClickListener { naplanuj() }
            obsah.addView(this)
        }
        Button(this).apply {
            text = "Skúsiť zvonenie hneď (bez čakania)"
            setOnClickListener {
                // An explicit broadcast straight to BudikReceiver. It delivers the same Intent the
                // alarm in naplanuj uses, but skips AlarmManager and the 10-second wait.
                sendBroadcast(Intent(this@NastavenieActivity, BudikReceiver::class.java))
            }
            obsah.addView(this)
        }

        // A ScrollView accepts only one child, which is why every view goes into obsah and obsah
        // alone is wrapped.
        setContentView(ScrollView(this).apply { addView(obsah) })

        // Called last because the completion listener writes to tokenPole and, through
        // nahlasAdresu, to prihlasenieStav and nazovPole, which must already be initialised.
        nacitajToken()
    }

    // Token je FCM adresa tohto tabletu.
    // Ziskame ho z Firebase, ulozime a nahlasime ho serveru.
    private fun nacitajToken() {
        // The listener runs after the token task finishes. This is the only place token is set,
        // and the only caller of nahlasAdresu.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { uloha ->
            if (uloha.isSuccessful) {
                token = uloha.result
                tokenPole.text = uloha.result
                // The token is stored under "fcm_token" in the private "torrilor" preferences
                // before reporting, so the report that follows can read the same value.
                getSharedPreferences("torrilor", MODE_PRIVATE)
                    .edit().putString("fcm_token", uloha.result).apply()
                nahlasAdresu()
            } else {
                // Uses the exception message when one exists, otherwise the fixed fallback text.
                tokenPole.text = "CHYBA: ${uloha.exception?.message ?: "token sa nepodarilo získať"}"
                tokenPole.setTextColor(Color.parseColor("#ff5e7a"))
            }
        }
    }

    private fun skopirujToken() {
        val t = token ?: run {
            Toast.makeText(this, "Token ešte nie je načítaný", Toast.LENGTH_SHORT).show()
            return
        }
        val schranka = getSystemService(ClipboardManager::class.java)
        schranka.setPrimaryClip(ClipData.newPlainText("FCM token", t))
        Toast.makeText(this, "Token skopírovaný", Toast.LENGTH_SHORT).show()
    }

    private fun prihlasTablet() {
        val email = emailPole.text.toString()
        val heslo = hesloPole.text.toString()
        // isBlank also rejects input made only of spaces. In that case nothing is saved and Server
        // is not contacted.
        if (email.isBlank() || heslo.isBlank()) {
            prihlasenieStav.text = "Vyplň e-mail aj heslo"
            return
        }
        // The device name is saved before the sign-in request, presumably so the request can use
        // it; an invalid login still keeps the new name.
        Server.ulozNazovZariadenia(this, nazovPole.text.toString())
        prihlasenieStav.text = "Prihlasujem…"
        Server.prihlasANahlas(this, email, heslo) { ok, sprava ->
            prihlasenieStav.text = sprava
            // The password field is cleared only when the callback reports success; after a
            // failure the user can correct it and retry.
            if (ok) hesloPole.setText("")
        }
    }

    // Ak je tablet prihlaseny k bytu, nahlasi serveru jeho ulozenu adresu.
    private fun nahlasAdresu() {
        // With no sign-in yet, the token stays stored locally and only the status label changes.
        if (!Server.jePrihlaseny(this)) {
            prihlasenieStav.text = "Tablet zatiaľ nie je prihlásený k bytu"
            return
        }
        // Saves the text currently in nazovPole, which may include edits the user made before the
        // token arrived.
        Server.ulozNazovZariadenia(this, nazovPole.text.toString())
        prihlasenieStav.text = "Hlásim adresu serveru…"
        Server.nahlasSUlozenym(this) { _, sprava -> prihlasenieStav.text = sprava }
    }

    override fun onResume() {
        super.onResume()
        // Runs on first display and again after each return from settings, so the marks reflect
        // permissions the user just granted.
        obnovStav()
    }

    private fun obnovStav() {
        val n = getSystemService(NotificationManager::class.java)
        val a = getSystemService(AlarmManager::class.java)
        // canUseFullScreenIntent exists only from API 34, and canScheduleExactAlarms only from API
        // 31. Older versions are counted as granted, matching the "not needed" toasts in
        // povolCeluObrazovku and povolPresneBudiky.
        val celaObrazovka = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) n.canUseFullScreenIntent() else true
        val presneBudiky = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) a.canScheduleExactAlarms() else true

        stav.text = buildString {
            append("\nAndroid ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n")
            append("${Build.MANUFACTURER} ${Build.MODEL}\n\n")
            append("${znacka(celaObrazovka)}  1) celoobrazovkové zvonenie\n")
            append("${znacka(presneBudiky)}  2) presné budíky\n")
            append("${znacka(n.areNotificationsEnabled())}  3) notifikácie\n")
            append("${znacka(Denik.mozePrekryvat(this@NastavenieActivity))}  4) zobrazenie cez iné aplikácie\n")
            append("${znacka(Denik.jeBezObmedzeniaBaterie(this@NastavenieActivity))}  5) bez šetrenia batérie\n")
        }
        // A blank log, including one just cleared with Vymazať zápisník, shows the placeholder
        // text.
        val zapisnik = Denik.precitaj(this)
        zapisnikPole.text = if (zapisnik.isBlank()) "zatiaľ žiadne zvonenie" else zapisnik
    }

    /**
     * "OK" is padded to five characters, the length of "CHÝBA", so the labels after the marks line
     * up in a column.
     */
    private fun znacka(splnene: Boolean) = if (splnene) "OK   " else "CHÝBA"

    private fun povolCeluObrazovku() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            spusti(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
                .setData(Uri.parse("package:$packageName")))
        else
            Toast.makeText(this, "Na tejto verzii netreba", Toast.LENGTH_SHORT).show()
    }

    private fun povolPresneBudiky() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            spusti(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                .setData(Uri.parse("package:$packageName")))
        else
            Toast.makeText(this, "Na tejto verzii netreba", Toast.LENGTH_SHORT).show()
    }

    private fun povolNotifikacie() {
        // This settings screen identifies the app through the EXTRA_APP_PACKAGE extra rather than
        // through a package: URI, unlike the other four buttons.
        spusti(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
    }

    private fun povolPrekrytie() {
        spusti(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
            .setData(Uri.parse("package:$packageName")))
    }

    private fun povolBateriu() {
        spusti(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.parse("package:$packageName")))
    }

    /**
     * startActivity throws, for example ActivityNotFoundException, when no activity handles the
     * action; catching it keeps the setup screen open.
     */
    private fun spusti(zamer: Intent) {
        try {
            startActivity(zamer)
        } catch (e: Exception) {
            // Ak sa systemova obrazovka neda otvorit, len to oznamime.
            Toast.makeText(this, "Nastavenie sa nedá otvoriť: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun naplanuj() {
        val budik = getSystemService(AlarmManager::class.java)

        // Without this check on API 31+, setExactAndAllowWhileIdle would throw SecurityException;
        // the toast points the user to button 2 instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !budik.canScheduleExactAlarms()) {
            Toast.makeText(this, "Najprv povoľ presné budíky (tlačidlo 2)", Toast.LENGTH_LONG).show()
            return
        }

        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every tap, and
        // AlarmManager replaces an alarm set with an equal PendingIntent. Repeated taps therefore
        // reschedule one alarm instead of stacking several. FLAG_IMMUTABLE is required for
        // PendingIntents on API 31+.
        val zamer = PendingIntent.getBroadcast(
            this, 0, Intent(this, BudikReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        try {
            // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
            // device. If elapsedRealtime() is 500000, the alarm fires at 510000, 10 seconds later,
            // even in Doze.
            budik.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 10_000,
                zamer
            )
            Toast.makeText(this, "Zhasni displej — o 10 s sa má rozsvietiť", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            // Also covers a permission revoked between the check above and this call.
            Toast.makeText(this, "Budík zlyhal: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
