/*
 * Covers the notes list, the note editor, the category picker and manager, the new-category
 * fragment, ListUtil's name prediction and SelectionListAdapter's selection logic. Notes go in by
 * raw SQL so their created and modified times are exact. Categories go through the DAO, where the
 * first one gets id 1, while id 0 is the Uncategorised default.
 */
package com.nornerio.notes

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputEditText
import com.nornerio.AppTest
import com.nornerio.R
import com.nornerio.core.SelectionListAdapter
import com.nornerio.util.ListUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class NotesTest : AppTest() {
    /**
     * Stored as the colour's Int in decimal text and compared with the bullet's tint.
     */
    private val work = Color.parseColor("#ef5350")

    /**
     * Sets created and modified to the same given time; the list's order follows modified.
     */
    private fun addNote(data: String, category: Int, modified: String) = db {
        openHelper.writableDatabase.execSQL("INSERT INTO tbl_note(data, category, created, modified) VALUES (?, ?, ?, ?)",
            arrayOf(data, category, modified, modified))
    }

    private fun notesList(rows: Int): Pair<NotesActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(NotesActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        idleUntil { list.childCount == rows }
        return activity to list
    }

    /**
     * Does not wait, so each caller waits for the row count it expects.
     */
    private fun categoryList(): Pair<CategoryListActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(CategoryListActivity::class.java).setup().get()
        return activity to activity.findViewById(R.id.list)
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /**
     * The text of the view id in each laid-out row, from top to bottom.
     */
    private fun rows(list: RecyclerView, id: Int) = (0 until list.childCount).map { text(list.getChildAt(it), id) }

    @Test
    fun listShowsNewestModifiedFirstWithCategoryColour() {
        db { categoryDao().insert("Work", work.toString()) }
        addNote("older", 1, "2026-12-01 10:00:00")
        addNote("newer", 0, "2026-12-02 10:00:00")
        val (_, list) = notesList(2)
        // The newest modified note comes first; the older note's bullet takes Work's colour once
        // the categories load.
        assertEquals(listOf("newer", "older"), (0..1).map { text(list.getChildAt(it), R.id.data) })
        val bullet = list.getChildAt(1).findViewById<TextView>(R.id.bullet)
        idleUntil { bullet.backgroundTintList?.defaultColor == work }
    }

    @Test
    fun newNoteIsSavedOnDoneWithThePickedCategory() {
        db { categoryDao().insert("Work", work.toString()) }
        addNote("old", 1, "2026-12-01 10:00:00")
        val (notes, _) = notesList(1)
        notes.findViewById<View>(R.id.add).performClick()
        val editor = Robolectric.buildActivity(NewNoteActivity::class.java, shadowOf(notes).nextStartedActivity).setup().get()
        editor.findViewById<EditText>(R.id.data_text).setText("Buy milk")
        editor.findViewById<View>(R.id.category).performClick()
        // The chip starts the picker for a result; the picker is built from that request's intent.
        val pick = shadowOf(editor).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(CategoryListActivity::class.java, pick.intent).setup().get()
        val rows = picker.findViewById<RecyclerView>(R.id.list)
        // Two rows: Work with its note count, then the Add Category row.
        idleUntil { rows.childCount == 2 && text(rows.getChildAt(0), R.id.name) == "Work (1)" }
        rows.getChildAt(0).performClick()
        // Hands the picker's result intent back to the editor with result code 200, after which
        // the chip shows Work.
        shadowOf(editor).receiveResult(pick.intent, 200, shadowOf(picker).resultIntent)
        assertEquals("Work", editor.findViewById<Chip>(R.id.category).text.toString())
        shadowOf(editor).clickMenuItem(R.id.done_note)
        idleUntil { editor.isFinishing }
        // "old" holds id 1, so the new note is 2.
        val note = db { noteDao().select(2) }!!
        assertEquals("Buy milk" to 1, note.data to note.category)
    }

    @Test
    fun backSavesANonEmptyNoteAndDropsAnEmptyOne() {
        // Each pass opens a fresh editor and presses back; the empty text leaves no row, so "kept"
        // becomes note 1.
        for (text in listOf("", "kept")) {
            val intent = Intent().putExtra("launch_mode", 1)
            val editor = Robolectric.buildActivity(NewNoteActivity::class.java, intent).setup().get()
            editor.findViewById<EditText>(R.id.data_text).setText(text)
            editor.onBackPressed()
            idleUntil { editor.isFinishing }
        }
        assertEquals("kept", db { noteDao().select(1)?.data })
        assertNull(db { noteDao().select(2) })
    }

    @Test
    fun tappedNoteIsEditedComesFirstAndKeepsItsCreatedDate() {
        addNote("old text", 0, "2020-01-01 10:00:00")
        addNote("b", 0, "2026-12-01 10:00:00")
        addNote("c", 0, "2026-12-02 10:00:00")
        val (notes, list) = notesList(3)
        // Child 2 is the oldest note, "old text"; after the edit it moves to the top and the
        // bullets renumber.
        list.getChildAt(2).performClick()
        val editor = Robolectric.buildActivity(NewNoteActivity::class.java, shadowOf(notes).nextStartedActivity).setup().get()
        val edit = editor.findViewById<EditText>(R.id.data_text)
        idleUntil { edit.text.toString() == "old text" }
        edit.setText("new text")
        shadowOf(editor).clickMenuItem(R.id.done_note)
        idleUntil { editor.isFinishing }
        idleUntil { rows(list, R.id.data) == listOf("new text", "c", "b") }
        assertEquals(listOf("1", "2", "3"), rows(list, R.id.bullet))
        val note = db { noteDao().select(1) }!!
        // The modifiedDate now lies within the last two minutes.
        assertTrue(note.modifiedDate.time > System.currentTimeMillis() - 120_000)
        // Reads the raw column to compare the stored text, which the edit must leave unchanged.
        assertEquals("2020-01-01 10:00:00", db { query("SELECT created FROM tbl_note WHERE _id = 1", null).apply { moveToFirst() }.getString(0) })
    }

    @Test
    fun selectedNotesAreDeletedFromTheBottomBar() {
        addNote("one", 0, "2026-12-01 10:00:00")
        addNote("two", 0, "2026-12-02 10:00:00")
        val (notes, list) = notesList(2)
        val bar = notes.findViewById<BottomAppBar>(R.id.bottomAppBar)
        // A long press selects without opening the editor; tapping another row's bullet adds that
        // row, giving "2 selected" and showing the bar.
        longPress(list.getChildAt(0))
        assertNull(shadowOf(notes).nextStartedActivity)
        list.getChildAt(1).findViewById<View>(R.id.bullet).performClick()
        assertEquals("2 selected", notes.findViewById<TextView>(R.id.custom_title).text.toString())
        assertEquals(View.VISIBLE, bar.visibility)

        // Back with a selection clears it and hides the bar instead of closing the screen.
        notes.onBackPressed()
        assertFalse(notes.isFinishing)
        assertEquals(View.GONE, bar.visibility)

        idleUntil { !list.isLayoutRequested }
        // Selects the top row, "two", for deletion; "one" remains and is renumbered 1.
        list.getChildAt(0).performLongClick()
        bar.menu.performIdentifierAction(R.id.delete, 0)
        idleUntil { list.childCount == 1 }
        assertEquals(listOf("one") to listOf("1"), rows(list, R.id.data) to rows(list, R.id.bullet))
    }

    @Test
    fun manageCategoriesListsEachWithItsNoteCount() {
        db { categoryDao().insert("Work", work.toString()) }
        addNote("a", 1, "2026-12-01 10:00:00")
        addNote("b", 1, "2026-12-01 10:00:00")
        val (notes, _) = notesList(2)
        shadowOf(notes).clickMenuItem(R.id.category)
        val manage = Robolectric.buildActivity(CategoryListActivity::class.java, shadowOf(notes).nextStartedActivity).setup().get()
        val list = manage.findViewById<RecyclerView>(R.id.list)
        idleUntil { list.childCount == 2 }
        assertEquals("Manage Category", manage.supportActionBar!!.title)
        // The count in brackets is the number of notes in the category; Add Category comes last.
        assertEquals(listOf("Work (2)", "Add Category"), (0..1).map { text(list.getChildAt(it), R.id.name) })
    }

    @Test
    fun addCategoryRowSavesTheSuggestedNameAndPickedColour() {
        val (activity, list) = categoryList()
        idleUntil { list.childCount == 1 }
        // Cancelled before the suggested name arrives: the late answer must not crash the app.
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Collects only exceptions with a frame in NewCategoryFragment or a class nested in it,
        // since startsWith also matches its $-named inner classes.
        Thread.setDefaultUncaughtExceptionHandler { _, e ->
            if (e.stackTrace.any { it.className.startsWith(NewCategoryFragment::class.java.name) }) crashes += e
        }
        try {
            list.getChildAt(0).performClick()
            // Runs the add synchronously, so the fragment can be looked up and cancelled before
            // the suggested name loads.
            activity.supportFragmentManager.executePendingTransactions()
            val cancelled = activity.supportFragmentManager.findFragmentByTag("new_category") as NewCategoryFragment
            cancelled.requireView().findViewById<View>(R.id.cancel).performClick()
            activity.supportFragmentManager.executePendingTransactions()
            // A set catNameList shows the late answer has arrived; the idle rounds below let its
            // callbacks run on the main thread.
            idleUntil { cancelled.catNameList != null }
            repeat(5) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        } finally {
            // Restored in finally, so later tests keep the normal handler even if this part fails.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), crashes)

        list.getChildAt(0).performClick()
        val fragment = shownFragment(activity, "new_category")
        // With no categories, the suggested name is "Category 1".
        idleUntil { fragment.requireView().findViewById<TextInputEditText>(R.id.name).text.toString() == "Category 1" }
        val colours = fragment.requireView().findViewById<RecyclerView>(R.id.colorList)
        idleUntil { colours.childCount == 10 }
        // Picks the third of the ten colours, which is stored as the Int of #ab47bc in text.
        colours.getChildAt(2).performClick()
        idleUntil { !colours.isLayoutRequested }
        fragment.requireView().findViewById<View>(R.id.save).performClick()
        idleUntil { list.childCount == 2 }
        // The new category is listed above the Add Category row and gets id 1.
        assertEquals("Category 1", text(list.getChildAt(0), R.id.name))
        assertEquals(Color.parseColor("#ab47bc").toString(), db { categoryDao().select(1)!!.color })
    }

    @Test
    fun existingOrEmptyCategoryNameIsNotSaved() {
        db { categoryDao().insert("Home", work.toString()) }
        val (activity, list) = categoryList()
        idleUntil { list.childCount == 2 }
        list.getChildAt(1).performClick()
        val fragment = shownFragment(activity, "new_category")
        val name = fragment.requireView().findViewById<TextInputEditText>(R.id.name)
        idleUntil { name.text.toString() == "Category 1" }
        val save = fragment.requireView().findViewById<View>(R.id.save)
        // An existing name and the Uncategorised default are both flagged as taken while typed,
        // and save does nothing for either.
        for (taken in listOf("Home", "Uncategorised")) {
            name.setText(taken)
            assertEquals("Category already exist", name.error)
            save.performClick()
        }
        name.setText("")
        // An empty name is not saved either, and the fragment stays added.
        save.performClick()
        idleUntil { !list.isLayoutRequested }
        assertTrue(fragment.isAdded)
        // A short pause lets any stray write land before the check that only Home exists.
        Thread.sleep(200)
        assertEquals(listOf("Home"), db { categoryDao().names() })
    }

    @Test
    fun deletedCategoryMovesItsNotesToUncategorisedAndItsGrey() {
        db { categoryDao().insert("Work", work.toString()) }
        addNote("a", 1, "2026-12-01 10:00:00")
        // The bullet is kept from the notes screen, which stays alive, so its update can be seen
        // after the category is deleted on another screen.
        val bullet = notesList(1).second.getChildAt(0).findViewById<TextView>(R.id.bullet)
        idleUntil { bullet.backgroundTintList?.defaultColor == work }
        val (_, list) = categoryList()
        idleUntil { list.childCount == 2 }
        list.getChildAt(0).findViewById<View>(R.id.delete).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { list.childCount == 1 }
        // After the deletion the note's category is 0, and its bullet turns to the grey #606060.
        assertEquals(0, db { noteDao().select(1)!!.category })
        idleUntil { bullet.backgroundTintList?.defaultColor == Color.parseColor("#606060") }
    }

    @Test
    fun nextNameFillsTheFirstGapInTheSequence() {
        val util = ListUtil()
        // A null list gives 1; otherwise the first missing number is used and Other is ignored.
        // Names match the prefix in any case, so "reminder 2" counts for Reminder.
        assertEquals("Category 1", util.predictNextName(null, "Category"))
        assertEquals("Category 3", util.predictNextName(listOf("Category 2", "Category 1", "Other"), "Category"))
        assertEquals("Category 2", util.predictNextName(listOf("Category 1", "Category 3"), "Category"))
        assertEquals("Reminder 3", util.predictNextName(listOf("Reminder 1", "reminder 2"), "Reminder"))
        assertEquals("Reminder 3", util.predictNextName(listOf("reminder 1", "Reminder 2"), "Reminder"))
    }

    @Test
    fun selectionCountsTogglesAndBackClearsIt() {
        var count = -1
        // Selection ids are the position times ten, so deleteAllSelected shows which positions
        // were selected.
        val adapter = object : SelectionListAdapter<Int, RecyclerView.ViewHolder>(object : DiffUtil.ItemCallback<Int>() {
            override fun areItemsTheSame(a: Int, b: Int) = a == b
            override fun areContentsTheSame(a: Int, b: Int) = a == b
        }) {
            override fun getSelectionId(adapterPosition: Int) = adapterPosition * 10
            override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int) = throw UnsupportedOperationException()
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
        }
        adapter.setExternalUiCallback { count = it }
        // updateSelection toggles, so 0, 1, 2, 1 leaves 0 and 2 selected and the callback reports
        // 2.
        listOf(0, 1, 2, 1).forEach(adapter::updateSelection)
        assertEquals(2, count)
        // With a selection, canGoBack clears it, reports 0 and returns false; with none, it
        // returns true.
        assertFalse(adapter.canGoBack())
        assertEquals(0, count)
        assertTrue(adapter.canGoBack())
        adapter.updateSelection(2)
        // Only position 2 is selected, so its id 20 is returned.
        assertEquals(listOf(20), adapter.deleteAllSelected())
    }
}
