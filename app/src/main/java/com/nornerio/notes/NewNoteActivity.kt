/*
 * Edits a single text entry in one of two modes, picked by the "launch_mode" extra: a note with a
 * category chip and created/modified dates, or a diary entry keyed by a yyyy-MM-dd date string.
 * onCreate sets up only the DAOs for the active mode, loads the existing row on the IO dispatcher
 * and fills the shared text view on the main thread. A category picked in CategoryListActivity
 * comes back through onActivityResult, and updateCategory redraws the chip and dates from the
 * fields. The done menu item and the back press both save through saveNote, which writes on IO and
 * then finishes the activity.
 */
package com.nornerio.notes

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.lifecycle.lifecycleScope

import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.textview.MaterialTextView
import com.nornerio.R
import com.nornerio.core.BaseActivity
import com.nornerio.core.LinedEditText
import com.nornerio.db.AppDatabase
import com.nornerio.db.Category
import com.nornerio.db.CategoryDao
import com.nornerio.db.Diary
import com.nornerio.db.DiaryDao
import com.nornerio.db.Note
import com.nornerio.db.NoteDao

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewNoteActivity : BaseActivity() {
    /**
     * Holds the launch_mode extra, or -1 when it is absent; only the DAOs for the matching mode
     * get initialised, so the other lateinit DAOs stay unset.
     */
    private var mMode = -1
    private var currentNote: Note? = null
    private var currentDiary: Diary? = null
    private lateinit var noteDao: NoteDao
    private lateinit var diaryDao: DiaryDao
    private lateinit var categoryDao: CategoryDao

    /**
     * Category id 0 is used until a stored or picked category replaces it; the color is the
     * decimal string of the packed ARGB int, which updateCategory turns back into an int with
     * toInt.
     */
    private var currentCategory: Category = Category(
        0,
        "Uncategorised",
        Color.parseColor("#606060").toString()
    )

    override fun onActivityReenter(resultCode: Int, data: Intent?) {
        super.onActivityReenter(resultCode, data)
        // Closes any activity this one started with request code 200, which is the category list
        // opened from the chip.
        finishActivity(200)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mMode = intent.getIntExtra("launch_mode", -1)
        val id = intent.getIntExtra("id", -1)
        setContentView(R.layout.new_note_activity)
        if (mMode == Mode.NOTE.mode) {
            val instance = AppDatabase.getInstance(this)
            noteDao = instance.noteDao()
            categoryDao = instance.categoryDao()
            // An id of -1 means a new note, so there is no database read and the chip and both
            // dates show the default values.
            if (id == -1) {
                setTitle(R.string.new_note)
                updateCategory()
            } else {
                setTitle(R.string.note_str)
                lifecycleScope.launch(Dispatchers.IO) {
                    currentNote = noteDao.select(id)
                    if (currentNote != null) {
                        // This local shadows the field, so the qualified assignment below is what
                        // updates it; a missing category row leaves the default in place.
                        val currentCategory = categoryDao.select(currentNote!!.category)
                        if (currentCategory != null) {
                            this@NewNoteActivity.currentCategory = currentCategory
                        }
                        withContext(Dispatchers.Main) {
                            val editText: LinedEditText = findViewById(R.id.data_text)
                            editText.setText(currentNote!!.data)
                        }
                    }

                    // Runs even when no note was found, so the chip and dates always show whatever
                    // state was loaded.
                    withContext(Dispatchers.Main) { updateCategory() }
                }
            }
            val chip: Chip = findViewById(R.id.category)
            chip.setOnClickListener {
                val intent = Intent(this, CategoryListActivity::class.java)
                intent.putExtra("category_id", currentCategory._id)
                intent.putExtra("category_color", currentCategory.color)
                intent.putExtra("category_name", currentCategory.name)
                // Request code 200 is the one closed in onActivityReenter; onActivityResult does
                // not check it.
                startActivityForResult(intent, 200)
            }
        }
        if (mMode == Mode.DIARY.mode) {
            diaryDao = AppDatabase.getInstance(this).diaryDao()
            val categoryHolder: MaterialCardView = findViewById(R.id.category_holder)
            categoryHolder.visibility = View.GONE
            // The format matches the one createOrUpdateDiary uses when inserting, so selectByDate
            // finds the entry already written today.
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val today = format.format(Date())
            setTitle(today)
            lifecycleScope.launch(Dispatchers.IO) {
                if (id == -1) {
                    currentDiary = diaryDao.selectByDate(today)
                    launch(Dispatchers.Main) {
                        val editText: LinedEditText = findViewById(R.id.data_text)
                        editText.setText(currentDiary?.data)
                    }
                } else {
                    currentDiary = diaryDao.select(id)
                    launch(Dispatchers.Main) {
                        val editText: LinedEditText = findViewById(R.id.data_text)
                        editText.setText(currentDiary?.data)
                        // An entry opened by id takes its stored createDate as the title instead
                        // of today.
                        setTitle(currentDiary?.createDate)
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any returned intent replaces the category whatever the request or result code; missing
        // extras fall back to id 0, "Uncategorised" and the grey default.
        if (data != null) {
            val categoryId: Int = data.getIntExtra("category_id", 0)
            val categoryName: String = data.getStringExtra("category_name") ?: "Uncategorised"
            val categoryColor: String = data.getStringExtra("category_color")
                ?: Color.parseColor("#606060").toString()
            currentCategory = Category(categoryId, categoryName, categoryColor)
            updateCategory()
        }
    }

    private fun updateCategory() {
        findViewById<Chip>(R.id.category).chipBackgroundColor = ColorStateList.valueOf(
            currentCategory.color.toInt()
        )
        findViewById<Chip>(R.id.category).text = currentCategory.name
        val format = SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault())
        // With no loaded note, both the created and modified lines show the current time.
        val created = currentNote?.createdDate ?: Date()
        val modified = currentNote?.modifiedDate ?: Date()
        findViewById<MaterialTextView>(R.id.created).text =
            getString(R.string.created) + format.format(created)
        findViewById<MaterialTextView>(R.id.modified).text =
            getString(R.string.modified) + format.format(modified)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.done_note) {
            saveNote(true)
        }
        // Delegates to super after the done item, so the save and finish run alongside normal menu
        // handling.
        return super.onOptionsItemSelected(item)
    }

    private fun saveNote(aForceSave: Boolean) {
        lifecycleScope.launch(Dispatchers.IO) {
            val editText: LinedEditText = findViewById(R.id.data_text)
            val text = editText.text.toString()
            if (mMode == Mode.NOTE.mode) {
                createOrUpdateNote(text, aForceSave)
            } else if (mMode == Mode.DIARY.mode) {
                createOrUpdateDiary(text)
            }

            // finish is posted only after the DAO call returns, so the activity closes once the
            // write is done.
            launch(Dispatchers.Main) {
                finish()
            }
        }
    }
    private fun createOrUpdateDiary(aData: String) {
        // With no loaded diary, a new row is inserted under today's date; otherwise the row is
        // rewritten, keeping its id and createDate.
        if (currentDiary == null) {
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val today = format.format(Date())
            diaryDao.insert(aData, today)
        } else if (currentDiary != null) {
            currentDiary?.let { diaryDao.update(Diary(it._id, aData, it.createDate)) }
        }
    }
    private suspend fun createOrUpdateNote(aData: String, aForceSave: Boolean) {
        if (currentNote == null) {
            // A new empty note is dropped on back press, where aForceSave is false, but saved from
            // the done item.
            if (aData.isNotEmpty() || aForceSave) {
                noteDao.insert(aData, currentCategory._id)
            }
        } else {
            // The loaded note is changed in place: its text, category and modified date are
            // replaced, while its created date is kept.
            currentNote?.data = aData
            currentNote?.category = currentCategory._id
            currentNote?.modifiedDate = Date()
            currentNote?.let { noteDao.update(it) }
        }
    }

    override fun onBackPressed() {
        // Saves without forcing and lets saveNote finish the activity in place of the default back
        // behaviour.
        saveNote(false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.new_note_menus, menu)
        return super.onCreateOptionsMenu(menu)
    }
}
