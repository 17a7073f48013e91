package eu.torrilor.doorbell

import android.app.Application
import java.io.File

// Pri pade aplikacie zapise vypis chyby do pad.txt, ktory ukaze NastavenieActivity.
class Aplikacia : Application() {

    override fun onCreate() {
        super.onCreate()
        val predtym = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { vlakno, chyba ->
            File(filesDir, "pad.txt").writeText(chyba.stackTraceToString())
            predtym?.uncaughtException(vlakno, chyba)
        }
    }
}
