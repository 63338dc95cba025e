/*
 * Shows a two-column grid with one tile per entry of the fixed section list, and starts that
 * section's activity when a tile is tapped. The adapter reads the list by position, so tile order
 * is list order. The add button from the shared list layout is hidden. On Lollipop and later the
 * tapped tile is passed as a shared element to the started screen.
 */
package com.nornerio.core

import android.app.ActivityOptions
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.nornerio.R
import com.nornerio.diary.DiaryActivity
import com.nornerio.expenses.ExpensesActivity
import com.nornerio.health.HealthActivity
import com.nornerio.notes.NotesActivity
import com.nornerio.reminders.RemindersActivity

/**
 * The launcher: one tile per section, each opening that section's screen.
 */
class MainActivity : BaseActivity() {

    /**
     * name and icon are resource ids; screen is the activity class that the tile starts.
     */
    private class Section(val name: Int, val icon: Int, val screen: Class<*>)

    /**
     * The order fixes tile positions: LauncherTest expects Notes, Diary, Expenses, Reminders and
     * Health at positions 0 to 4.
     */
    private val sections = listOf(
        Section(R.string.notes_str, android.R.drawable.ic_menu_edit, NotesActivity::class.java),
        Section(R.string.diary, R.drawable.ic_diary, DiaryActivity::class.java),
        Section(R.string.expenses, R.drawable.ic_credit, ExpensesActivity::class.java),
        Section(R.string.appointments_str, R.drawable.ic_alarm, RemindersActivity::class.java),
        Section(R.string.health_str, R.drawable.ic_health, HealthActivity::class.java)
    )

    init {
        /**
         * Set at construction, so the value is in place before any lifecycle callback runs.
         */
        containerId = R.id.frameLayout
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.simple_list)
        title = getString(R.string.app_name)
        findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = GridLayoutManager(this@MainActivity, 2)
            adapter = SectionAdapter()
        }
        findViewById<FloatingActionButton>(R.id.add).visibility = View.GONE
    }

    inner class SectionAdapter : RecyclerView.Adapter<SectionAdapter.SectionHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            SectionHolder(layoutInflater.inflate(R.layout.main_item, parent, false))

        override fun getItemCount() = sections.size

        override fun onBindViewHolder(holder: SectionHolder, position: Int) {
            holder.itemTV.setText(sections[position].name)
            holder.imageView.setImageResource(sections[position].icon)
        }

        inner class SectionHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val itemTV: TextView = itemView.findViewById(R.id.data)
            val imageView: ImageView = itemView.findViewById(R.id.bullet)

            init {
                // The position is read at click time rather than when the holder is made, because
                // a holder is rebound to other positions.
                itemView.setOnClickListener { launchActivity(sections[adapterPosition].screen, it) }
            }
        }
    }

    private fun launchActivity(screen: Class<*>, view: View) {
        val intent = Intent(this, screen)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Names the tapped tile "shared_element_container"; the transition animates from it to
            // a view with that transition name in the started screen.
            startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this, view, "shared_element_container").toBundle())
        } else
            startActivity(intent)
    }
}
