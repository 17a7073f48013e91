package eu.torrilor.doorbell

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import server.ServerBytu

@RunWith(RobolectricTestRunner::class)
class NastavenieActivityTest {

    private fun otvor() = Robolectric.buildActivity(NastavenieActivity::class.java).setup()

    private fun stav(aktivita: NastavenieActivity) = texty(aktivita).first { "1) celoobrazovkové zvonenie" in it }

    @Test
    fun stavUkazujePatPovoleniAPoNavrateIchZmenu() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val ovladac = otvor()
        val aktivita = ovladac.get()
        assertEquals(5, Regex("(OK   |CHÝBA)  [1-5]\\) ").findAll(stav(aktivita)).count())
        listOf(2, 4, 5).forEach { assertTrue("CHÝBA  $it)" in stav(aktivita)) }

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(aktivita.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(aktivita.packageName, true)
        ovladac.pause().resume()
        listOf(2, 4, 5).forEach { assertTrue("OK     $it)" in stav(aktivita)) }
    }

    @Test
    fun otvorenieAplikacieSpustiMainActivityAZavrieNastavenie() {
        val aktivita = otvor().get()
        tukni(aktivita, "OTVORIŤ APLIKÁCIU")
        assertEquals(MainActivity::class.java.name, shadowOf(aktivita).nextStartedActivity.component?.className)
        assertTrue(aktivita.isFinishing)
    }

    @Test
    fun padSaZapiseUkazeAZmaze() {
        val pad = File(RuntimeEnvironment.getApplication().filesDir, "pad.txt")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("skúšobný pád"))
        assertTrue("skúšobný pád" in pad.readText())

        val ovladac = otvor()
        assertTrue(pad.readText() in texty(ovladac.get()))
        tukni(ovladac.get(), "Zmazať výpis pádu")
        assertFalse(pad.exists())
        assertFalse("\nPREDCHÁDZAJÚCI PÁD:\n" in texty(ovladac.get()))
    }

    @Test
    fun zvonenieZapiseUpozorniAUkazeMainActivity() {
        val ovladac = otvor()
        val aktivita = ovladac.get()
        tukni(aktivita, "Skúsiť zvonenie hneď (bez čakania)")
        val zapisnik = Denik.precitaj(aktivita)
        assertTrue(zapisnik.matches(Regex("\\d{1,2}\\.\\d{1,2}\\.\\d{4} \\d\\d:\\d\\d:\\d\\d  zvonenie\n")))
        ovladac.pause().resume()
        assertTrue(zapisnik in texty(aktivita))

        val notifikacia = shadowOf(aktivita.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val zamer = shadowOf(notifikacia.fullScreenIntent).savedIntent
        assertEquals(MainActivity::class.java.name, zamer.component?.className)
        val hlavna = Robolectric.buildActivity(MainActivity::class.java, zamer).setup().get()
        assertTrue(texty(hlavna).containsAll(listOf("Domový zvonček", zapisnik)))

        tukni(aktivita, "Vymazať zápisník")
        assertTrue("zatiaľ žiadne zvonenie" in texty(aktivita))
    }

    @Test
    fun budikSaNaplanujeLenSPovolenim() {
        val aktivita = otvor().get()
        val budiky = shadowOf(aktivita.getSystemService(AlarmManager::class.java))
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        tukni(aktivita, "PREBUĎ O 10 SEKÚND")
        assertEquals("Najprv povoľ presné budíky (tlačidlo 2)", ShadowToast.getTextOfLatestToast())
        assertNull(budiky.peekNextScheduledAlarm())

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        tukni(aktivita, "PREBUĎ O 10 SEKÚND")
        val budik = budiky.nextScheduledAlarm!!
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, budik.type)
        assertEquals(SystemClock.elapsedRealtime() + 10_000, budik.triggerAtTime)
        assertTrue(budik.isAllowWhileIdle)
        assertEquals(BudikReceiver::class.java.name, shadowOf(budik.operation).savedIntent.component?.className)
    }

    @Test
    fun tokenSaUkazeUloziASkopiruje() {
        val ovladac = Robolectric.buildActivity(NastavenieActivity::class.java).create()
        val aktivita = ovladac.get()
        tukni(aktivita, "Kopírovať token")
        assertEquals("Token ešte nie je načítaný", ShadowToast.getTextOfLatestToast())

        val token = aktivita.getSharedPreferences("torrilor", Context.MODE_PRIVATE).getString("fcm_token", null)!!
        assertTrue(token in texty(aktivita))
        tukni(aktivita, "Kopírovať token")
        val schranka = aktivita.getSystemService(ClipboardManager::class.java)
        assertEquals(token, schranka.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun prihlasenieNahlasenieAOdhlasenieNaServeri() {
        val server = ServerBytu(8080, "jana@byt.sk:tajne")
        var aktivita = otvor().get()
        try {
            pockaj(aktivita)
            assertTrue("Tablet zatiaľ nie je prihlásený k bytu" in texty(aktivita))
            tukni(aktivita, "Prihlásiť tablet k bytu")
            assertTrue("Vyplň e-mail aj heslo" in texty(aktivita))

            listOf("e-mail rezidenta=jana@byt.sk", "heslo=zle", "Prihlásiť tablet k bytu").forEach { tukni(aktivita, it) }
            pockaj(aktivita)
            assertTrue(texty(aktivita).containsAll(listOf("Nesprávny e-mail alebo heslo", "heslo: zle")))

            listOf("napr. Tablet na stene=Tablet v kuchyni", "heslo=tajne", "Prihlásiť tablet k bytu").forEach { tukni(aktivita, it) }
            pockaj(aktivita)
            assertTrue(texty(aktivita).containsAll(listOf("Tablet je prihlásený k bytu, adresa nahlásená", "heslo: ")))
            val token = aktivita.getSharedPreferences("torrilor", Context.MODE_PRIVATE).getString("fcm_token", null)!!
            assertEquals(mapOf(token to "Tablet v kuchyni"), server.zariadenia("jana@byt.sk"))

            // A new start reports by itself, with a name typed before the token arrived.
            aktivita = Robolectric.buildActivity(NastavenieActivity::class.java).create().get()
            tukni(aktivita, "napr. Tablet na stene=Tablet na chodbe")
            pockaj(aktivita)
            assertTrue("Tablet je prihlásený k bytu, adresa nahlásená" in texty(aktivita))
            assertEquals(mapOf(token to "Tablet na chodbe"), server.zariadenia("jana@byt.sk"))

            tukni(aktivita, "Odhlásiť tablet")
            assertTrue("Tablet je odhlásený" in texty(aktivita))
            repeat(100) { if (server.zariadenia("jana@byt.sk").isNotEmpty()) Thread.sleep(50) }
            assertEquals(emptyMap<String, String>(), server.zariadenia("jana@byt.sk"))
        } finally {
            server.zastav()
        }
        listOf("e-mail rezidenta=jana@byt.sk", "heslo=tajne", "Prihlásiť tablet k bytu").forEach { tukni(aktivita, it) }
        pockaj(aktivita)
        assertTrue(texty(aktivita).any { it.startsWith("Server nedostupný: ") })
    }

    @Test
    fun tlacidlaPovoleniOtvoriaNastaveniaTohtoBalika() {
        val aktivita = otvor().get()
        listOf(
            "1) Povoliť celoobrazovkové zvonenie" to Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            "2) Povoliť presné budíky" to Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            "3) Povoliť notifikácie" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            "4) Povoliť zobrazenie cez iné aplikácie" to Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            "5) Vypnúť šetrenie batérie pre túto appku" to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        ).forEach { (tlacidlo, akcia) ->
            tukni(aktivita, tlacidlo)
            val zamer = shadowOf(aktivita).nextStartedActivity
            assertEquals(akcia, zamer.action)
            assertEquals(aktivita.packageName, zamer.data?.schemeSpecificPart ?: zamer.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        }
        // With no settings screen to resolve it, the screen only toasts.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        tukni(aktivita, "3) Povoliť notifikácie")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Nastavenie sa nedá otvoriť: "))
    }
}
