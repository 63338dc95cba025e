/*
 * Shows the category list either as a picker that hands a chosen category back to its caller or as
 * a manager for adding and deleting categories. The mode depends on whether the starting intent
 * carries a category_id extra. Each emission of the DAO's LiveData is mapped on the IO dispatcher
 * to rows whose names carry a note count, then submitted on the main thread. The adapter adds one
 * row past the data for adding a category, and click handlers tell rows apart by the Mode tag that
 * onBindViewHolder sets on each view. Results go back with code 200 and the category_id,
 * category_name and category_color extras.
 */
package com.nornerio.notes

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.MaterialToolbar
import com.nornerio.R
import com.nornerio.core.BaseActivity
import com.nornerio.core.SelectionListAdapter
import com.nornerio.db.AppDatabase
import com.nornerio.db.Category
import com.nornerio.db.CategoryDao
import com.nornerio.db.NoteDao

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CategoryListActivity : BaseActivity() {

    private lateinit var categoryList: LiveData<List<Category>>
    lateinit var adapter: CategoryAdapter
    lateinit var categoryDao: CategoryDao
    lateinit var noteDao: NoteDao
    /**
     * 1 means select mode and 2 means manage mode, and onCreate sets it from the intent before any
     * click can read it.
     */
    var mode = 2
    /**
     * Built at the end of onCreate from the caller's extras, so back navigation returns the
     * category the caller passed in, unchanged.
     */
    lateinit var currentCategory: Category
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cagegory_list)
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        if (intent.hasExtra("category_id")) {
            supportActionBar?.title = "Select Category"
            mode = 1
        } else {
            supportActionBar?.title = "Manage Category"
            mode = 2
        }
        adapter = CategoryAdapter()
        findViewById<RecyclerView>(R.id.list).adapter = adapter
        AppDatabase.getInstance(this).let {
            categoryDao = it.categoryDao()
            noteDao = it.noteDao()
        }
        // Each emission starts its own coroutine, so the list shown is whichever coroutine submits
        // last.
        categoryList = categoryDao.all()
        categoryList.observe(this) { categories ->
            lifecycleScope.launch(Dispatchers.IO) {
                // Append the number of notes in each category to the name shown
                val shown = categories?.map {
                    // Runs on the IO dispatcher because each row needs its own count query. The
                    // shown rows are copies, so the categories keep their own names.
                    val count = noteDao.countByCategory(it._id)
                    if (count > 0) it.copy(name = "${it.name} ($count)") else it
                }
                // submitList runs on the main thread because the adapter diffs and updates views.
                withContext(Dispatchers.Main) {
                    adapter.submitList(shown)
                }
            }
        }
        currentCategory = Category(
            intent.getIntExtra("category_id", 0),
            intent.getStringExtra("category_name") ?: "Uncategorised",
            (intent.getStringExtra("category_color") ?: Color.parseColor("#606060")).toString()
        )
    }

    override fun onDestroy() {
        // Detaches the observer added in onCreate before the base class tears down.
        categoryList.removeObservers(this)
        super.onDestroy()
    }

    /**
     * Returns currentCategory as it was received, so a caller must check for result code 200 and
     * not RESULT_OK.
     */
    fun finishWithResult() {
        Intent().apply {
            putExtra("category_id", currentCategory._id)
            putExtra("category_name", currentCategory.name)
            putExtra("category_color", currentCategory.color)
        }.also {
            setResult(200, it)
            finish()
        }
    }

    override fun onBackPressed() {
        finishWithResult()
    }

    class CategoryHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.name)
        val icon: AppCompatImageView = itemView.findViewById(R.id.icon)
        val delete: AppCompatImageView = itemView.findViewById(R.id.delete)
    }

    /**
     * Rows are matched by _id, and the full item equality decides whether a matched row is
     * rebound.
     */
    inner class CategoryAdapter :
        SelectionListAdapter<Category, CategoryHolder>(object : DiffUtil.ItemCallback<Category>() {
            override fun areItemsTheSame(oldItem: Category, newItem: Category): Boolean {
                return oldItem._id == newItem._id
            }

            override fun areContentsTheSame(oldItem: Category, newItem: Category): Boolean {
                return oldItem == newItem
            }

        }) {
        // One extra row at the end for "add category"
        override fun getItemCount(): Int {
            // The last position has no backing item, so getItem must never be called with it.
            return super.getItemCount() + 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryHolder {
            val vh = CategoryHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.category_item, parent, false)
            )
            vh.delete.setOnClickListener {
                AlertDialog.Builder(it.context)
                    .setMessage("All connected notes will move to Uncategorized. Are you sure to delete?")
                    .setPositiveButton(R.string.ok_str) { dialog, _ ->
                        val category = getItem(vh.adapterPosition)
                        lifecycleScope.launch(Dispatchers.IO) {
                            // The category is deleted before its notes are moved. Nothing here
                            // updates the adapter; the row disappears only when categoryList emits
                            // again.
                            categoryDao.delete(category._id)
                            noteDao.removeCategory(category._id)
                        }
                        dialog.dismiss()
                    }
                    .setNegativeButton(R.string.cancel) { dialog, _ ->
                        dialog.dismiss()
                    }.create().show()
            }
            vh.itemView.setOnClickListener {
                val position = vh.adapterPosition
                // In select mode, picking a category returns it to the caller
                if (it.tag == Mode.NOTE.mode && mode == 1 && position != RecyclerView.NO_POSITION) {
                    val item = getItem(position)
                    setResult(200, Intent().apply {
                        putExtra("category_id", item._id)
                        // Prefers the name from the raw LiveData so the caller gets it without the
                        // " (count)" suffix, falling back to the shown name.
                        putExtra("category_name", categoryList.value?.firstOrNull { it._id == item._id }?.name ?: item.name)
                        putExtra("category_color", item.color)
                    })
                    finish()
                } else if (it.tag == Mode.DIARY.mode) {
                    // The add row opens the dialog in both modes.
                    NewCategoryFragment().show(supportFragmentManager, "new_category")
                }
            }
            return vh
        }

        // Selection is keyed by category id, which is why onBindViewHolder reads
        // selectionStates[_id].
        override fun getSelectionId(adapterPosition: Int): Int {
            return getItem(adapterPosition)._id
        }

        override fun onBindViewHolder(holder: CategoryHolder, position: Int) {
            // With 3 categories, the item count is 4 and position 3 is the add row. With an empty
            // list, position 0 is the add row.
            if (super.getItemCount() == position) {
                holder.name.text = getString(R.string.add_category)
                holder.icon.setImageDrawable(
                    ContextCompat.getDrawable(
                        holder.icon.context,
                        R.drawable.ic_add
                    )
                )
                holder.itemView.tag = Mode.DIARY.mode
                holder.delete.visibility = View.GONE
            } else {
                with(getItem(position)) {
                    // The id 0 row, the same id currentCategory defaults to, gets no delete
                    // button.
                    holder.delete.visibility = if (_id == 0) View.GONE else View.VISIBLE
                    holder.itemView.isSelected = selectionStates[_id] == true
                    holder.itemView.tag = Mode.NOTE.mode
                    // Bolds from the first "(" to the end, so "Work (3)" shows "(3)" in bold.
                    if (name.contains("(")) {
                        holder.name.text = SpannableString(name).apply {
                            setSpan(StyleSpan(Typeface.BOLD), name.indexOf("("), name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    } else {
                        holder.name.text = name
                    }
                    holder.icon.setImageDrawable(
                        ContextCompat.getDrawable(
                            holder.icon.context,
                            R.drawable.bullet_normal
                        )
                    )
                    // toInt throws NumberFormatException if the stored color is not decimal
                    // integer text.
                    holder.icon.setColorFilter(color.toInt(), PorterDuff.Mode.SRC_IN)
                }

            }
        }

    }
}
