/*
 * Shows one of two health screens, chosen by the "type" extra. One is a BMI calculator that
 * converts feet, inches and pounds to metric and picks a message for the result's range. The other
 * is a WebView that loads a bundled chart page. Each loader sets its own layout and title, and the
 * calculator does all its work inside the button's click listener.
 */
package com.nornerio.health

import android.content.Context
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.nornerio.R
import com.nornerio.core.BaseActivity
import kotlin.math.roundToInt

class BrowserActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Gives -1 when the extra is absent, and any value other than 0 or 1 sets no layout at
        // all.
        val type = intent.getIntExtra("type", -1)

        if (type == 0)
            loadBMIUi()
        else if (type == 1)
            loadWebUi()
    }

    private fun loadBMIUi() {

        setContentView(R.layout.bmi)
        title = getString(R.string.bmi_calc_str)

        findViewById<Button>(R.id.calc).setOnClickListener {

            //hide soft keyboard if visible
            val currentFocus = currentFocus

            if (currentFocus != null) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(currentFocus.windowToken, 0)
            }

            val feetET = findViewById<EditText>(R.id.feet)
            val inchesET = findViewById<EditText>(R.id.inches)
            val weightET = findViewById<EditText>(R.id.weight)

            val bmiTV = findViewById<TextView>(R.id.bmi)

            val fv = feetET.text.toString().toIntOrNull()
            val iv = inchesET.text.toString().toIntOrNull()

            val wv = weightET.text.toString().toFloatOrNull()

            // Blank or non-numeric fields count as 0, so 5 ft 10 in gives 70 inches.
            val totalInches = (fv ?: 0) * 12 + (iv ?: 0)

            // Uses 0.0254 m per inch, so 70 in gives 1.778 m.
            val heightM = totalInches * 0.0254

            val heightSquared: Double = heightM * heightM

            // Converts pounds to kilograms, then divides by height squared: 154 lb is about 69.85
            // kg, and dividing by 3.161 m² gives about 22.1.
            val bmi = (wv ?: 0.0f) * 0.45359237 / heightSquared

            // With both height and weight empty this is 0/0 = NaN, which roundToInt cannot
            // convert, so "0" is shown instead.
            bmiTV.text = "${if(bmi.isNaN()) "0" else bmi.roundToInt()}"

            val msgTV = findViewById<TextView>(R.id.msg)
            msgTV.text = getBmiMsg(bmi)
        }
    }

    // Picks the message for the range the BMI falls into
    private fun getBmiMsg(bmi: Double): String {
        val msg: String

        // Every range is open at both ends, so a value of exactly 15, 16, 18.5, 25, 30, 35 or 40,
        // or NaN, falls to else and gives an empty message. The msg array must hold at least eight
        // entries.
        when {
            bmi < 15 -> msg = resources.getStringArray(R.array.msg)[0]
            (bmi > 15) and (bmi < 16) -> msg = resources.getStringArray(R.array.msg)[1]
            (bmi > 16) and (bmi < 18.5) -> msg = resources.getStringArray(R.array.msg)[2]
            (bmi > 18.5) and (bmi < 25) -> msg = resources.getStringArray(R.array.msg)[3]
            (bmi > 25) and (bmi < 30) -> msg = resources.getStringArray(R.array.msg)[4]
            (bmi > 30) and (bmi < 35) -> msg = resources.getStringArray(R.array.msg)[5]
            (bmi > 35) and (bmi < 40) -> msg = resources.getStringArray(R.array.msg)[6]
            bmi > 40 -> msg = resources.getStringArray(R.array.msg)[7]
            else -> msg = ""
        }
        return msg
    }

    private fun loadWebUi() {

        setContentView(R.layout.webview)

        val wv = findViewById<WebView>(R.id.webview)

        val ws = wv.settings

        // The bundled chart page is loaded with JavaScript enabled.
        ws.javaScriptEnabled = true

        wv.loadUrl("file:///android_asset/chart.html")

        // The title is entry 1 of the same health array that HealthActivity lists, which matches
        // type 1.
        val item = resources.getStringArray(R.array.health)
        title = item[1]
    }
}
