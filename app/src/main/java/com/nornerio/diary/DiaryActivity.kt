/*
 * Shows diary entries as a selectable list fed by DiaryViewModel's diary LiveData through
 * DiaryAdapter.submitList. Taps and long presses toggle selection in SelectionListAdapter, whose
 * callback swaps the add button for a bottom bar with a delete action and puts the selected count
 * in the title. Delete hands the selected ids to the view model. The add button opens
 * NewNoteActivity in diary mode.
 */
package com.nornerio.diary

import android.app.ActivityOptions
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textview.MaterialTextView
import com.nornerio.R
import com.nornerio.core.BaseActivity
import com.nornerio.core.SelectionListAdapter
import com.nornerio.db.Diary
import com.nornerio.notes.Mode
import com.nornerio.notes.NewNoteActivity

class DiaryActivity: BaseActivity() {

    init{
        // Set in the initializer, so the value is in place before any lifecycle callback runs.
        containerId = R.id.frameLayout
    }

    /**
     * Each inflated row looks up its text and bullet views once, and rebinding reuses them.
     */
    class DiaryHolder(itemView:View):RecyclerView.ViewHolder(itemView){
        val diaryData:TextView = itemView.findViewById(R.id.data)
        val diaryIcon:MaterialTextView = itemView.findViewById(R.id.bullet)
    }

    override fun onResume() {
        super.onResume()
        // onResume always follows onCreate, so the lateinit adapter is set here; every row is
        // rebound and the adapter is attached again on each resume.
        diaryAdapter.notifyDataSetChanged()
        val list = findViewById<RecyclerView>(R.id.list)
        list.adapter = diaryAdapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_note_list)
        setTitle(R.string.diary)
        findViewById<AppCompatImageView>(R.id.icon).setImageResource(R.drawable.ic_diary)
        viewModel = ViewModelProvider(this).get(DiaryViewModel::class.java)
        // Reads the orientation from the list's layout manager, so the layout must already give it
        // a LinearLayoutManager or the cast fails.
        val divider:DividerItemDecoration = DividerItemDecoration(this,(findViewById<RecyclerView>(R.id.list).layoutManager as LinearLayoutManager).orientation)
        findViewById<RecyclerView>(R.id.list).addItemDecoration(divider)
        diaryAdapter = DiaryAdapter()
        // Receives the number of selected rows: with 3 selected, the bar shows, the add button
        // hides and the title formats 3; at 0 the bar hides and the add button returns.
        diaryAdapter.setExternalUiCallback {selection:Int ->
            if(selection > 0){
                findViewById<BottomAppBar>(R.id.bottomAppBar).visibility=View.VISIBLE
                findViewById<FloatingActionButton>(R.id.add).visibility = View.GONE
                findViewById<TextView>(R.id.custom_title).text = getString(R.string.selected,selection.toString())
            }
            else{
                findViewById<BottomAppBar>(R.id.bottomAppBar).visibility=View.GONE
                findViewById<FloatingActionButton>(R.id.add).visibility = View.VISIBLE
            }

        }
        // The observer is tied to this activity's lifecycle, so updates stop once it is destroyed.
        viewModel.diary().observe(this, Observer { diaryList ->
            // Rows are renumbered once the new list is in place; submitList rebinds only changed rows.
            diaryAdapter.submitList(diaryList) { diaryAdapter.notifyDataSetChanged() }

            // Only a non-null empty list shows the message; a null list takes the else branch and
            // hides it.
            if(diaryList != null && diaryList.size == 0){
                findViewById<MaterialTextView>(R.id.msg).visibility = View.VISIBLE
            }
            else{
                findViewById<MaterialTextView>(R.id.msg).visibility = View.GONE
            }
        })
        // The text is set once; the observer above only toggles its visibility.
        findViewById<MaterialTextView>(R.id.msg).text = getString(R.string.msg_no_diary)

        findViewById<FloatingActionButton>(R.id.add).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.add).setOnClickListener( object:View.OnClickListener{
            override fun onClick(v: View?) {
                // Extras select diary mode and pass id -1; the request code is 400 on both paths
                // below.
                val intent = Intent(this@DiaryActivity,NewNoteActivity::class.java)
                intent.putExtra("launch_mode",Mode.DIARY.mode)
                intent.putExtra("id",-1)
                // From Lollipop on, the tapped button is the shared element named
                // shared_element_container in the transition.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    startActivityForResult(intent,400,ActivityOptions.makeSceneTransitionAnimation(this@DiaryActivity,v,"shared_element_container").toBundle())
                }
                else
                {
                    startActivityForResult(intent,400)
                }
            }

        })
        findViewById<BottomAppBar>(R.id.bottomAppBar).replaceMenu(R.menu.notes_bottom_menu)
        findViewById<BottomAppBar>(R.id.bottomAppBar).setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                // item may be null; only the delete entry is handled, and false is returned in
                // every case.
                when(item?.itemId){
                    R.id.delete -> {
                        diaryAdapter.deleteSelected()
                        diaryAdapter.updateExternalUi()
                    }
                }
                return false
            }
        })
    }

    private lateinit var diaryAdapter:DiaryAdapter

    private lateinit var viewModel: DiaryViewModel

    /**
     * Inner, so the adapter can reach the activity's viewModel when deleting.
     */
    inner class DiaryAdapter():SelectionListAdapter<Diary,DiaryHolder>(DiffCallback){

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiaryHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.note,parent,false)
            val holder = DiaryHolder(view)
            // All three listeners read adapterPosition at click time, so they act on the row's
            // current position rather than the one it was created at.
            holder.itemView.setOnLongClickListener(object :View.OnLongClickListener{
                override fun onLongClick(v: View?): Boolean {
                    updateSelection(holder.adapterPosition)
                    // Consumed, so no click follows to toggle the row back.
                    return true
                }
            })
            holder.diaryIcon.setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View?) {
                    updateSelection(holder.adapterPosition)
                }
            })
            holder.itemView.setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    updateSelection(holder.adapterPosition)
                }
            })
            return holder
        }

        override fun onBindViewHolder(holder: DiaryHolder, position: Int) {
            val diary = getItem(position)
            // Selection is keyed by the entry's _id, not its position; a missing key gives null,
            // which counts as unselected.
            if(selectionStates[diary._id] == true){
                holder.diaryIcon.text = "\u2713"
                holder.itemView.isSelected = true
            }
            else
            {
                // Unselected rows show a 1-based number, so position 0 shows 1.
                holder.diaryIcon.text = (position + 1).toString()
                holder.itemView.isSelected = false
            }
            var data = diary.data
            val date = diary.createDate
            // A 150-character entry keeps its first 100 characters plus four dots, 104 in total.
            if(data!= null && data.length > 100){
                data = data.substring(0,100) + "...."
            }
            holder.diaryData.text = "$date : $data".replace(Regex("\n"),  " ")
        }

        /**
         * Maps a row position to its _id for the selection map.
         */
        override fun getSelectionId(adapterPosition: Int): Int {
            return getItem(adapterPosition)._id
        }
        /**
         * deleteAllSelected yields the selected ids, which go to the view model as one IntArray;
         * the callback then receives the count of entries still marked true.
         */
        fun deleteSelected(){
            viewModel.delete(deleteAllSelected().toIntArray())
            updateExternalUi()
            externalCallback?.invoke((selectionStates.filter { it.value }.count()))
        }
    }
    override fun onBackPressed() {
        // The back press reaches the default handling only when canGoBack returns true; otherwise
        // it is consumed.
        if(diaryAdapter.canGoBack()){
            super.onBackPressed()
        }
    }

    /**
     * Rows match by _id, and a matched row is rebound only when equals reports different contents.
     */
    companion object DiffCallback : DiffUtil.ItemCallback<Diary>() {
        override fun areItemsTheSame(oldItem: Diary, newItem: Diary): Boolean {
            return oldItem._id == newItem._id
        }

        override fun areContentsTheSame(oldItem: Diary, newItem: Diary): Boolean {
            return oldItem == newItem
        }

    }
}
