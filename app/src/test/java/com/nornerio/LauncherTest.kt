/*
 * Taps each launcher tile in turn and checks that the activity started by the tap is the matching
 * section's.
 */
package com.nornerio

import androidx.recyclerview.widget.RecyclerView
import com.nornerio.core.MainActivity
import com.nornerio.diary.DiaryActivity
import com.nornerio.expenses.ExpensesActivity
import com.nornerio.health.HealthActivity
import com.nornerio.notes.NotesActivity
import com.nornerio.reminders.RemindersActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherTest : AppTest() {
    @Test
    fun eachTileStartsItsSection() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // Tiles exist as children only once they are laid out, so the looper runs until all five
        // are there.
        idleUntil { list.childCount == 5 }
        val screens = listOf(NotesActivity::class, DiaryActivity::class, ExpensesActivity::class,
            RemindersActivity::class, HealthActivity::class)
        screens.forEachIndexed { i, screen ->
            list.getChildAt(i).performClick()
            // nextStartedActivity removes the intent it returns, so each check sees only the
            // intent from the latest click.
            assertEquals(screen.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }
}
