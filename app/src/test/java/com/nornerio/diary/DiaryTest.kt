/*
 * Drives the diary screen over the real database: list order and truncation, selection and
 * deletion from the bottom bar, and saving today's entry through the note editor. Entries are
 * inserted before the activity is built. Every helper waits on the looper because Room answers on
 * its own threads.
 */
package com.nornerio.diary

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomappbar.BottomAppBar
import com.nornerio.AppTest
import com.nornerio.R
import com.nornerio.notes.NewNoteActivity
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiaryTest : AppTest() {

    private fun diaryList(rows: Int): Pair<DiaryActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(DiaryActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // Rows arrive asynchronously, so the caller states how many it expects.
        idleUntil { list.childCount == rows }
        return activity to list
    }

    private fun rowText(list: RecyclerView, i: Int) = list.getChildAt(i).findViewById<TextView>(R.id.data).text.toString()

    @Test
    fun listShowsNewestFirstAndCutsLongText() {
        db { diaryDao().insert("short", "2026-12-01") }
        db { diaryDao().insert("x".repeat(150), "2026-12-02") }
        val (_, list) = diaryList(2)
        // The newer date comes first; text over 100 characters is cut to its first 100 and
        // followed by "....", after the date and " : ".
        assertEquals("2026-12-02 : ${"x".repeat(100)}....", rowText(list, 0))
        assertEquals("2026-12-01 : short", rowText(list, 1))
    }

    @Test
    fun selectedEntriesAreDeletedAndBackOnlyClearsASelection() {
        db { diaryDao().insert("one", "2026-12-01") }
        db { diaryDao().insert("two", "2026-12-02") }
        val (diary, list) = diaryList(2)
        val bar = diary.findViewById<BottomAppBar>(R.id.bottomAppBar)
        // A plain tap here selects the row, as the "1 selected" title shows; back then clears the
        // selection instead of finishing.
        list.getChildAt(0).performClick()
        assertEquals("1 selected", diary.findViewById<TextView>(R.id.custom_title).text.toString())
        diary.onBackPressed()
        assertFalse(diary.isFinishing)
        assertEquals(View.GONE, bar.visibility)

        // Waits for the relayout after clearing, so the row view pressed next is current.
        idleUntil { !list.isLayoutRequested }
        longPress(list.getChildAt(0))
        bar.menu.performIdentifierAction(R.id.delete, 0)
        idleUntil { list.childCount == 1 && !list.isLayoutRequested }
        // The bullet holds the 1-based position, so the surviving row is renumbered 1.
        assertEquals("1", list.getChildAt(0).findViewById<TextView>(R.id.bullet).text.toString())
        list.getChildAt(0).performLongClick()
        bar.menu.performIdentifierAction(R.id.delete, 0)
        val msg = diary.findViewById<TextView>(R.id.msg)
        idleUntil { list.childCount == 0 && msg.visibility == View.VISIBLE }
        assertEquals("No diary entries yet", msg.text.toString())
    }

    @Test
    fun todaysEntryIsSavedThenUpdatedInPlace() {
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        // The first pass writes "first" into an empty day; the second reopens the editor, expects
        // "first" to load and replaces it with "second".
        for ((before, after) in listOf("" to "first", "first" to "second")) {
            val (diary, _) = diaryList(if (before.isEmpty()) 0 else 1)
            diary.findViewById<View>(R.id.add).performClick()
            // Builds the editor from the intent the add button started; its title is today's date
            // in yyyy-MM-dd form.
            val editor = Robolectric.buildActivity(NewNoteActivity::class.java, shadowOf(diary).nextStartedActivity).setup().get()
            assertEquals(today, editor.title)
            val text = editor.findViewById<EditText>(R.id.data_text)
            idleUntil { text.text.toString() == before }
            text.setText(after)
            shadowOf(editor).clickMenuItem(R.id.done_note)
            idleUntil { editor.isFinishing }
        }
        // Only one row remains after both saves, because the second save updated today's entry
        // rather than adding one.
        val (_, list) = diaryList(1)
        assertEquals("$today : second", rowText(list, 0))
    }
}
