/*
 * Checks the health section: its two tiles start BrowserActivity with extra "type" set to 0 and 1.
 * Type 0 is the BMI calculator and type 1 the calorie chart, loaded from a shipped asset.
 */
package com.nornerio.health

import android.content.Intent
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nornerio.AppTest
import com.nornerio.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HealthTest : AppTest() {

    /**
     * Builds BrowserActivity directly with the same extra the tiles send.
     */
    private fun browser(type: Int) =
        Robolectric.buildActivity(BrowserActivity::class.java, Intent().putExtra("type", type)).setup().get()

    @Test
    fun tilesOpenTheCalculatorAndTheChart() {
        val health = Robolectric.buildActivity(HealthActivity::class.java).setup().get()
        val list = health.findViewById<RecyclerView>(R.id.list)
        idleUntil { list.childCount == 2 }
        for (type in 0..1) {
            list.getChildAt(type).performClick()
            val intent = shadowOf(health).nextStartedActivity
            // The -1 default makes a missing extra fail the comparison.
            assertEquals(BrowserActivity::class.java.name to type, intent.component!!.className to intent.getIntExtra("type", -1))
        }
        assertEquals("Calorie Chart", list.getChildAt(1).findViewById<TextView>(R.id.data).text.toString())
    }

    @Test
    fun bmiIsRoundedWithTheMessageForItsRange() {
        val bmi = browser(0)
        assertEquals("BMI Calculator", bmi.title)
        // Feet 5, inches 10 and a weight of 160 show "23" with the normal-weight message; empty
        // fields show "0" and no message.
        for ((input, expected) in listOf(listOf("5", "10", "160") to ("23" to "Normal (healthy weight)"), listOf("", "", "") to ("0" to ""))) {
            listOf(R.id.feet, R.id.inches, R.id.weight).zip(input).forEach { (id, v) -> bmi.findViewById<EditText>(id).setText(v) }
            bmi.findViewById<TextView>(R.id.calc).performClick()
            assertEquals(expected, bmi.findViewById<TextView>(R.id.bmi).text.toString() to bmi.findViewById<TextView>(R.id.msg).text.toString())
        }
    }

    @Test
    fun bmiMessageRangesExcludeTheirEdges() {
        val activity = browser(0)
        val messages = activity.resources.getStringArray(R.array.msg)
        // getBmiMsg is private and takes a primitive double, so it is reached by reflection with
        // Double::class.java, which is the primitive class.
        val getBmiMsg = BrowserActivity::class.java.getDeclaredMethod("getBmiMsg", Double::class.java).apply { isAccessible = true }
        // Each BMI maps to its index in the msg array, with -1 meaning an empty message: 15.0,
        // 18.5, 25.0 and 40.0 fall outside every range.
        val cases = listOf(14.9 to 0, 15.0 to -1, 15.5 to 1, 18.4 to 2, 18.5 to -1, 24.9 to 3, 25.0 to -1,
            29.9 to 4, 34.9 to 5, 39.9 to 6, 40.0 to -1, 40.1 to 7)
        for ((bmi, index) in cases) assertEquals("$bmi", if (index < 0) "" else messages[index], getBmiMsg.invoke(activity, bmi))
    }

    @Test
    fun chartLoadsTheShippedPage() {
        val chart = browser(1)
        assertEquals("Calorie Chart", chart.title)
        assertEquals("file:///android_asset/chart.html", shadowOf(chart.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        // Also checks that the asset exists and mentions Calorie.
        assertTrue(chart.assets.open("chart.html").bufferedReader().readText().contains("Calorie"))
    }
}
