package eu.torrilor.doorbell

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

// Obrazovka aplikacie: nazov a posledne zvonenia. Zvonenie ju ukaze aj cez zamknuty displej.
class MainActivity : Activity() {

    private lateinit var zapisnikPole: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val obsah = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(50, 60, 50, 60)
            setBackgroundColor(Color.parseColor("#0c0a1a"))
        }
        TextView(this).apply {
            text = getString(R.string.app_name)
            textSize = 24f
            setTextColor(Color.WHITE)
            obsah.addView(this)
        }
        zapisnikPole = TextView(this).apply {
            textSize = 14f
            setTextColor(Color.parseColor("#9aa0bd"))
            obsah.addView(this)
        }
        setContentView(obsah)
    }

    // Zapisnik sa obnovi pri kazdom navrate, aj ked nove zvonenie prinesie uz otvorenu obrazovku.
    override fun onResume() {
        super.onResume()
        zapisnikPole.text = Denik.precitaj(this)
    }
}
