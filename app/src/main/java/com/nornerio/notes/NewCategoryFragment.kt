/*
 * Shows a dialog where the user names a new category and picks its color from a grid of swatches.
 * Once the view exists, it sets up a color adapter, a name watcher and save/cancel buttons, then
 * starts a background query that fills catNameList and prefills the name field. The watcher checks
 * each edit against catNameList and sets or clears the field error. Save reads that error before
 * inserting. The adapter keeps the checked position in lastSelected and exposes that row's color
 * through selectedColor while binding, and save reads selectedColor.
 */
package com.nornerio.notes

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.nornerio.R
import com.nornerio.db.AppDatabase
import com.nornerio.db.CategoryDao
import com.nornerio.util.ListUtil
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewCategoryFragment : DialogFragment() {

    /**
     * Assigned in onViewCreated only when a context is present; both the save handler and
     * loadNewCategoryName read it.
     */
    lateinit var categoryDao: CategoryDao
    /**
     * Stays null until the background query returns, and while it is null the watcher sets no
     * error at all.
     */
    var catNameList: List<String>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.new_category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = ColorAdapter()
        (requireView().findViewById<RecyclerView>(R.id.colorList).layoutManager as GridLayoutManager).spanCount =
            5
        requireView().findViewById<RecyclerView>(R.id.colorList).adapter = adapter
        context?.let {
            categoryDao = AppDatabase.getInstance(it).categoryDao()
        }
        // The order here fixes the adapter positions that lastSelected refers to.
        val list = mutableListOf<Int>()
        list += Color.parseColor("#ef5350")
        list += Color.parseColor("#ec407a")
        list += Color.parseColor("#ab47bc")
        list += Color.parseColor("#7e57c2")
        list += Color.parseColor("#42a5f5")
        list += Color.parseColor("#26c6da")
        list += Color.parseColor("#26a69a")
        list += Color.parseColor("#66bb6a")
        list += Color.parseColor("#9ccc65")
        list += Color.parseColor("#ffee58")
        adapter.submitList(list)
        requireView().findViewById<TextInputEditText>(R.id.name).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                catNameList?.let {
                    // List.contains is an exact, case-sensitive match, so "work" passes when
                    // "Work" exists.
                    if (it.contains(s.toString())) {
                        requireView().findViewById<TextInputEditText>(R.id.name).error =
                            "Category already exist"
                    } else {
                        requireView().findViewById<TextInputEditText>(R.id.name).error = null
                    }
                }
            }

        })
        requireView().findViewById<MaterialButton>(R.id.save).setOnClickListener {
            val nameText = requireView().findViewById<TextInputEditText>(R.id.name)
            val name = nameText.text.toString()
            // An empty name, or one the watcher above flagged as existing, stops saving here.
            if (name.isNotEmpty() && nameText.error == null && context != null) {
                // The insert runs in a new IO scope that is not tied to the fragment, and dismiss
                // does not wait for it. The color is stored as the decimal text of its ARGB int.
                CoroutineScope(Dispatchers.IO).launch {
                    categoryDao.insert(name, adapter.selectedColor.toString())
                }
                dismiss()
            }
        }
        requireView().findViewById<MaterialButton>(R.id.cancel).setOnClickListener {
            dismiss()
        }
        // Called after the watcher is attached, so the prefilled name also goes through the
        // duplicate check.
        loadNewCategoryName(getString(R.string.category))
    }

    class ColorAdapter :
        ListAdapter<Int, ColorAdapter.ColorHolder>(object : DiffUtil.ItemCallback<Int>() {
            override fun areItemsTheSame(oldItem: Int, newItem: Int): Boolean {
                return oldItem == newItem
            }

            override fun areContentsTheSame(oldItem: Int, newItem: Int): Boolean {
                return oldItem == newItem
            }

        }) {
        // Holds the color of the checked row as of its last bind; the initial value only stands
        // until that row is bound.
        var selectedColor = Color.parseColor("#ef5350")
        // The upper bound is exclusive, so the starting pick is a position from 0 to 8 and the
        // tenth swatch is never preselected.
        var lastSelected = Random.nextInt(0, 9)

        inner class ColorHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val icon = itemView.findViewById<AppCompatImageView>(R.id.icon)
            val check = itemView.findViewById<AppCompatImageView>(R.id.selected)

            init {
                icon.setImageResource(R.drawable.color)
                // Moves the check: with lastSelected 2 and a tap on position 6, rows 2 and 6 both
                // rebind, row 2 hides its check, and row 6 shows it and updates selectedColor.
                itemView.setOnClickListener {
                    val previous = lastSelected
                    lastSelected = adapterPosition
                    notifyItemChanged(previous)
                    notifyItemChanged(adapterPosition)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorHolder {
            return ColorHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.color_item,
                    parent,
                    false
                )
            )
        }

        override fun onBindViewHolder(holder: ColorHolder, position: Int) {
            val item = getItem(position)
            // This is the only place selectedColor changes, so it follows the checked row once
            // that row has been bound.
            if (position == lastSelected) {
                holder.check.visibility = View.VISIBLE
                selectedColor = item
            } else {
                holder.check.visibility = View.GONE
            }
            // SRC_IN keeps the drawable's shape and fills it with the swatch color.
            holder.icon.setColorFilter(item, PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * The only caller passes a string resource, so the default value is never used here.
     */
    private fun loadNewCategoryName(name: String = "Category") {
        CoroutineScope(Dispatchers.IO).launch {
            // The list is assigned before setText, so the watcher triggered by setText already
            // sees it.
            // names() leaves out the seeded 'Uncategorised' row, whose name is taken too.
            catNameList = categoryDao.names() + "Uncategorised"
            // The prefill comes from ListUtil, based on the taken names and the base name.
            val catName = ListUtil().predictNextName(catNameList, name)
            withContext(Dispatchers.Main) {
                // The dialog may already be closed when the query returns, hence the null-safe lookup.
                view?.findViewById<TextInputEditText>(R.id.name)?.setText(catName)
            }
        }
    }
}
