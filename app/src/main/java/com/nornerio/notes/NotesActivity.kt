/*
 * Lists the notes from NoteViewModel in a RecyclerView, tints each row with its category colour,
 * and lets the user select rows to delete or tap a row to open it. Two LiveData streams feed the
 * screen. Notes go to the adapter through submitList and also toggle the empty message. Categories
 * are cached in an activity field that the inner adapter reads while binding. The selection count
 * the adapter reports swaps the add button for a bottom bar whose delete action hands the selected
 * ids to the ViewModel.
 */
package com.nornerio.notes

import android.app.ActivityOptions
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.transition.Transition
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textview.MaterialTextView
import com.google.android.material.transition.platform.MaterialFadeThrough
import com.nornerio.R
import com.nornerio.core.BaseActivity
import com.nornerio.core.SelectionListAdapter
import com.nornerio.db.Category
import com.nornerio.db.Note
import java.text.SimpleDateFormat

class NotesActivity : BaseActivity() {

    private lateinit var notesModel: NoteViewModel
    private var categories: List<Category>? = null
    private var mAdapter: NotesAdapter? = null

    init {
        // Set in the initializer, so the value is already in place before BaseActivity's onCreate
        // runs.
        containerId = R.id.frameLayout
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.notes_str)
        setContentView(R.layout.activity_note_list)
        // Kept in the activity's ViewModelStore, so a recreated activity gets the same instance and
        // the store clears it when the activity finishes.
        notesModel = ViewModelProvider(this).get(NoteViewModel::class.java)
        // Kept so onBindViewHolder can find a note's category colour; the rows are redrawn with it
        // when it arrives.
        notesModel.categories().observe(this, Observer {
            // LiveData delivers only once the activity is started, and mAdapter is assigned later
            // in this same onCreate, so the adapter normally exists by the time this runs.
            categories = it
            mAdapter?.notifyDataSetChanged()
        })
        notesModel.notes().observe(this, Observer {
            // Rows are renumbered once the new list is in place; submitList rebinds only changed rows.
            mAdapter?.submitList(it) { mAdapter?.notifyDataSetChanged() }
            // Only a non-null empty list shows the message; a null list hides it like a non-empty
            // one.
            if (it != null && it.size == 0) {
                findViewById<MaterialTextView>(R.id.msg).visibility = View.VISIBLE
            } else {
                findViewById<MaterialTextView>(R.id.msg).visibility = View.GONE
            }
        })
        // The text is set once here; the notes observer only switches its visibility.
        findViewById<MaterialTextView>(R.id.msg).text = getString(R.string.msg_no_notes)
        mAdapter = NotesAdapter()
        mAdapter!!.setExternalUiCallback {
            // The callback receives a count: with 3 rows selected the bar shows and the title is
            // built from the selected string with "3"; at 0 the add button returns.
            if (it > 0) {
                findViewById<BottomAppBar>(R.id.bottomAppBar).visibility = View.VISIBLE
                findViewById<FloatingActionButton>(R.id.add).visibility = View.GONE
                findViewById<TextView>(R.id.custom_title).text = getString(R.string.selected, it.toString())
            } else {
                findViewById<BottomAppBar>(R.id.bottomAppBar).visibility = View.GONE
                findViewById<FloatingActionButton>(R.id.add).visibility = View.VISIBLE
            }
        }
        findViewById<RecyclerView>(R.id.list).apply {
            adapter = mAdapter
        }

        // The divider follows the list's layout orientation, so the layout must give the
        // RecyclerView a LinearLayoutManager, or this cast throws.
        findViewById<RecyclerView>(R.id.list).addItemDecoration(
            DividerItemDecoration(this, (findViewById<RecyclerView>(R.id.list).layoutManager as LinearLayoutManager).orientation)
        )

        findViewById<FloatingActionButton>(R.id.add).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.add).setOnClickListener {
            val i = Intent(this, NewNoteActivity::class.java)
            i.putExtra("launch_mode", Mode.NOTE.mode)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Request code 400 is the value onActivityResult checks; the button itself is the
                // shared element, under the transition name shared_element_container.
                startActivityForResult(i, 400, ActivityOptions.makeSceneTransitionAnimation(this, it, "shared_element_container").toBundle())
            } else {
                startActivityForResult(i, 400)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This exit transition plays on the content view while this activity hands off to the
            // one it starts.
            val exitTransition: Transition = MaterialFadeThrough()
            exitTransition.addTarget(android.R.id.content)
            window.exitTransition = exitTransition
        }
        findViewById<BottomAppBar>(R.id.bottomAppBar).replaceMenu(R.menu.notes_bottom_menu)
        findViewById<BottomAppBar>(R.id.bottomAppBar).setOnMenuItemClickListener {
            if (it.itemId == R.id.delete) {
                if (mAdapter != null) {
                    // deleteAllSelected hands back the selected ids, which are converted to an
                    // IntArray for the ViewModel delete; updateExternalUi afterwards lets the
                    // callback refresh the bar and button.
                    val ids = mAdapter?.deleteAllSelected()
                    if (ids != null) {
                        notesModel.delete(ids.toIntArray())
                    }
                }
                mAdapter?.updateExternalUi()
            }
            // Returning false reports the menu click as not consumed, for every item including
            // delete.
            false
        }
    }

    inner class NotesAdapter :
        SelectionListAdapter<Note, NotesAdapter.NoteViewHolder>(object : DiffUtil.ItemCallback<Note>() {
            override fun areItemsTheSame(oldItem: Note, newItem: Note): Boolean {
                // Rows are matched by database id, so an edited note is updated in place rather
                // than removed and reinserted.
                return oldItem._id == newItem._id
            }

            override fun areContentsTheSame(oldItem: Note, newItem: Note): Boolean {
                return oldItem == newItem
            }
        }) {

        // Created once and reused for every bind: day, abbreviated month name in the device's
        // default locale, four-digit year, then 24-hour time.
        private val dateFormat = SimpleDateFormat("dd MMM yyyy HH:mm")

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoteViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.note, parent, false)
            return NoteViewHolder(itemView)
        }

        override fun onBindViewHolder(
            holder: NoteViewHolder,
            position: Int
        ) {

            val note = getItem(position)
            var title: String? = null
            // Linear search over the cached list; before the categories arrive the list is null
            // and the grey fallback applies.
            val category = categories?.firstOrNull { note.category == it._id }
            // Tint the bullet with the category colour (Uncategorised grey when it isn't found),
            // accent colour while selected
            (category?.color?.toIntOrNull() ?: Color.parseColor("#606060")).apply {
                Log.d("##", "color $this")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // ColorStateList takes the first state set that matches, so the selected entry
                    // must come first; the empty set matches every state.
                    holder.noteIcon.backgroundTintList = ColorStateList(
                        arrayOf(
                            intArrayOf(android.R.attr.state_selected),
                            intArrayOf()
                        ),
                        intArrayOf(
                            ContextCompat.getColor(baseContext, R.color.colorAccent),
                            this
                        )
                    )
                }
            }
            // Only an entry equal to true marks the row as selected; a missing entry counts as
            // unselected.
            if (selectionStates.get(note._id) == true) {
                holder.noteIcon.text = "\u2713"
                holder.itemView.isSelected = true
            } else {
                // The bullet shows the 1-based row position, so the third row reads 3; a selected
                // row shows a check mark instead.
                holder.noteIcon.text = "${position + 1}"
                holder.itemView.isSelected = false
            }
            holder.noteModified.text = dateFormat.format(note.modifiedDate)
            title = note.data
            holder.id = note._id
            if (title != null) {
                // The cut comes before newlines are replaced, so newlines count toward the 100: a
                // 150-character note becomes its first 100 characters plus "....".
                if (title.length > 100) title = "${title.substring(0, 100)}...."
                title = title.replace("\n", " ")
            }
            holder.noteText.text = title
        }

        inner class NoteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val noteIcon: TextView = itemView.findViewById(R.id.bullet)
            val noteText: TextView = itemView.findViewById(R.id.data)
            val noteModified: TextView = itemView.findViewById(R.id.modified)
            /**
             * Holds -1 until the holder is first bound, and afterwards the id of the note bound
             * most recently, which the row click sends on.
             */
            internal var id: Int = -1
            init {
                // The long click is consumed, so no click follows it to open the note.
                itemView.setOnLongClickListener {
                    updateSelection(adapterPosition)
                    true
                }
                noteIcon.setOnClickListener {
                    updateSelection(adapterPosition)
                }
                itemView.setOnClickListener {
                    val i = Intent(it.context, NewNoteActivity::class.java)
                    i.putExtra("id", id)
                    i.putExtra("launch_mode", Mode.NOTE.mode)
                    // A plain start with no result, so returning from an edit does not reach the
                    // refresh in onActivityResult.
                    it.context.startActivity(i)
                }
            }
        }

        override fun getSelectionId(adapterPosition: Int): Int {
            // Selection is keyed by note id rather than by position, so a selected row stays
            // selected when the list shifts.
            return getItem(adapterPosition)._id
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.notes_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.category) startActivity(Intent(this, CategoryListActivity::class.java))
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        mAdapter?.apply {
            // Back closes the screen only when canGoBack returns true; false, null or a null
            // adapter keeps the activity open.
            if (canGoBack() == true) super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 400) {
            // Redraws every row, for example the category tints, after the add screen started with
            // code 400 returns, whatever its result.
            mAdapter?.notifyDataSetChanged()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
