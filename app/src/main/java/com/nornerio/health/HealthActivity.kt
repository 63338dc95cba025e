/*
 * Lists the health tools from the health string array in a two-column grid. It reuses the shared
 * simple-list layout with its own icon and hides the add button. Tapping a row passes that row's
 * position to BrowserActivity as its "type" extra, where 0 opens the BMI calculator and 1 opens
 * the chart page. The order of the array must therefore match those values.
 */
package com.nornerio.health

import android.app.ActivityOptions
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.nornerio.R
import com.nornerio.core.BaseActivity

class HealthActivity : BaseActivity() {

    init {
        // Set in the initializer, so the value is already in place before onCreate runs.
        containerId = R.id.frameLayout
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.simple_list)

        title = getString(R.string.health_str)

        // The simple list will be used here. Only that the icon will be different.
        findViewById<RecyclerView>(R.id.list)
            .layoutManager = GridLayoutManager(this, 2)

        val items = resources.getStringArray(R.array.health)
        val adapter = HealthAdapter(items)

        findViewById<RecyclerView>(R.id.list)
            .adapter = adapter

        // Set the health icon
        findViewById<AppCompatImageView>(R.id.icon).setImageResource(R.drawable.ic_health)

        // Hide the FAB button. It is not required here
        val fab = findViewById<FloatingActionButton>(R.id.add)
        fab.visibility = View.GONE
    }

    /**
     * An inner class, so it can use the activity's layoutInflater and launchActivity.
     */
    inner class HealthAdapter(private val mList: Array<String>)
        :RecyclerView.Adapter<HealthAdapter.HealthHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HealthAdapter.HealthHolder {

            // Here the simple item view can be reused.
            val view = layoutInflater
                .inflate(R.layout.main_item, parent, false)
            return HealthHolder(view)
        }

        override fun getItemCount() = mList.size

        override fun onBindViewHolder(holder: HealthAdapter.HealthHolder, position: Int) {

            val item = mList[position]
            holder.itemTV.text = item

            // Based  on the item show which icon
            val icon = if (position == 0) R.drawable.ic_bmi else R.drawable.ic_calorie
            holder.imageView.setImageResource(icon)
        }

        inner class HealthHolder(itemView: View)
            : RecyclerView.ViewHolder(itemView) {

            val itemTV = itemView.findViewById<TextView>(R.id.data)
            val imageView = itemView.findViewById<ImageView>(R.id.bullet)

            init {
                itemView.setOnClickListener {
                    // adapterPosition becomes the type value. NO_POSITION (-1), or any row after
                    // row 1, matches neither branch in BrowserActivity.
                    launchActivity(adapterPosition, it)
                }
            }
        }
    }

    private fun launchActivity(adapterPosition: Int, view: View) {

        val intent = Intent(this@HealthActivity, BrowserActivity::class.java)
        intent.putExtra("type", adapterPosition)

        // Scene transitions need API 21. The tapped row is the shared element, named
        // shared_element_container, and older versions start the activity without the animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val bundle = ActivityOptions.makeSceneTransitionAnimation(this@HealthActivity, view, "shared_element_container")
                .toBundle()
            startActivity(intent, bundle)
        } else
            startActivity(intent)
    }
}
