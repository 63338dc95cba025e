/*
 * Shows the stored reminders as a selectable list in which each row has a switch that turns its
 * alarm on or off. onCreate builds the adapter, whose selection callback swaps the bottom app bar
 * and the add button, and reads the reminders LiveData from ReminderViewModel; onStart observes
 * that LiveData and feeds each list to the adapter, and onStop removes the observer. A row's
 * switch schedules or cancels the alarm through AlarmUtils and stores status 1 or 0 through the
 * view model, and the bottom bar's delete item passes the selected ids to the view model. On
 * Android Q and later a switch shows whether the app may draw overlays and opens the system screen
 * for that permission; it is refreshed on every resume.
 */
package com.nornerio.reminders

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textview.MaterialTextView
import com.google.android.material.transition.platform.MaterialContainerTransform
import com.nornerio.R
import com.nornerio.core.BaseActivity
import com.nornerio.core.SelectionListAdapter
import com.nornerio.db.Appointment

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RemindersActivity : BaseActivity() {
    private lateinit var mAdapter: AppointmentsAdapter
    private lateinit var viewModel: ReminderViewModel
    /**
     * Assigned once in onCreate; it is observed only between onStart and onStop.
     */
    private var appointments: LiveData<List<Appointment>>? = null

    init {
        // Set in the initializer, so it already holds when onCreate runs.
        containerId = R.id.frameLayout
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.appointments_str)
        setContentView(R.layout.simple_list)

        mAdapter = AppointmentsAdapter().apply {
            // The callback gets the number of selected rows: above zero the bottom bar replaces
            // the add button and the title shows the count, and at zero the add button returns.
            setExternalUiCallback {
                if(it > 0){
                    findViewById<BottomAppBar>(R.id.bottomAppBar).visibility = View.VISIBLE
                    findViewById<FloatingActionButton>(R.id.add).visibility = View.GONE
                    findViewById<TextView>(R.id.custom_title).text = getString(R.string.selected, it.toString())
                } else {
                    findViewById<BottomAppBar>(R.id.bottomAppBar).visibility = View.GONE
                    findViewById<FloatingActionButton>(R.id.add).visibility = View.VISIBLE
                }
            }
        }
        findViewById<RecyclerView>(R.id.list).adapter = mAdapter
        viewModel = ViewModelProvider(this).get(ReminderViewModel::class.java)
        appointments = viewModel.appointments()
        findViewById<MaterialTextView>(R.id.msg).text = getString(R.string.msg_no_appointments)
        // The cast needs the list's layout manager, set by the layout, to be a
        // LinearLayoutManager; the divider follows its orientation.
        findViewById<RecyclerView>(R.id.list).addItemDecoration(
            DividerItemDecoration(
                this,
                (findViewById<RecyclerView>(R.id.list).layoutManager as LinearLayoutManager).orientation
            )
        )
        val add = findViewById<FloatingActionButton>(R.id.add)
        add.setOnClickListener {
            val fragment = NewReminderFragment()
            // The platform MaterialContainerTransform is only set on Lollipop and later.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                fragment.enterTransition = MaterialContainerTransform()
            fragment.show(supportFragmentManager.beginTransaction(), "new_appointment")

        }
        findViewById<AppCompatImageView>(R.id.icon).setImageDrawable(
            ContextCompat.getDrawable(
                this,
                R.drawable.ic_alarm
            )
        )

        //overlay permission switch
        drawAlertView()

        findViewById<BottomAppBar>(R.id.bottomAppBar).replaceMenu(R.menu.am_menus)
        // The listener returns false for every item, the delete item included.
        findViewById<BottomAppBar>(R.id.bottomAppBar).setOnMenuItemClickListener { item ->
            if(item.itemId == R.id.delete){
                //Delete all selected
                if(this::mAdapter.isInitialized){
                    // deleteAllSelected returns the ids of the removed rows, which the view model
                    // deletes as an IntArray; updateExternalUi then lets the bar reflect the new
                    // selection count.
                    val valuesToDelete = mAdapter.deleteAllSelected()
                    viewModel.delete(valuesToDelete.toIntArray())
                    mAdapter.updateExternalUi()
                }
            }
            false
        }
    }

    /**
     * When canGoBack returns false the press is consumed and the activity stays open.
     */
    override fun onBackPressed() {
        if(this::mAdapter.isInitialized && mAdapter.canGoBack())
            super.onBackPressed()
    }
    override fun onStart() {
        super.onStart()
        // A non-null empty list shows the "no appointments" message; a null or non-empty list
        // hides it.
        appointments?.observe(this) {
            if(this::mAdapter.isInitialized)
                mAdapter.submitList(it)
            if(it != null && it.size == 0){
                findViewById<MaterialTextView>(R.id.msg).visibility = View.VISIBLE
            } else findViewById<MaterialTextView>(R.id.msg).visibility = View.GONE
        }
    }

    override fun onStop() {
        super.onStop()
        // Paired with the observe call in onStart, so list updates reach the adapter only while
        // the activity is started.
        appointments?.removeObservers(this)
    }

    inner class AppointmentsAdapter :
        SelectionListAdapter<Appointment, AppointmentHolder>(DiffCallback) {
        /**
         * Selection is keyed by the appointment's _id rather than its position, which is also how
         * onBindViewHolder looks it up.
         */
        override fun getSelectionId(adapterPosition: Int): Int {
            return getItem(adapterPosition)._id
        }

        override fun updateState(removed: Int) {
            //Cancel alarms associated with this reminder
            AlarmUtils.instance.cancelAlarm(this@RemindersActivity, removed)
        }

        /**
         * The display formats use Locale.US; justDateFormat is only used to cut dates to midnight.
         */
        private val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale.US)
        private val outputTimeFormat = SimpleDateFormat("HH:mm", Locale.US)
        private val outputWeekdayFormat = SimpleDateFormat("EEEE", Locale.US)
        private val justDateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        private var currentDate: Date = Date()

        init {
            try {
                // Formatting and parsing today's date drops the time, so currentDate is today's
                // midnight, fixed when the adapter is created.
                currentDate = justDateFormat.parse(justDateFormat.format(Date())) ?: Date()
            } catch (e: ParseException) {
                e.printStackTrace()
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppointmentHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.apointment, parent, false)
            val holder = AppointmentHolder(itemView)

            // The long click is consumed, so no click follows it to toggle the row back.
            holder.itemView.setOnLongClickListener {
                updateSelection(holder.adapterPosition)
                true
            }
            // Tapping the bullet always toggles the row, so it can start a selection without a
            // long click.
            holder.bulletText.setOnClickListener {
                updateSelection(holder.adapterPosition)
            }

            // A plain tap toggles a row only while some row is already selected.
            holder.itemView.setOnClickListener {
                if(selectionStates.values.any { it }){
                    updateSelection(holder.adapterPosition)
                }
            }

            // onBindViewHolder turns enableCheckListener off while it sets the switch, so only
            // user changes reach updateAlarm.
            holder.status.setOnCheckedChangeListener { buttonView, isChecked ->
                if (holder.enableCheckListener) {
                    updateAlarm(holder.adapterPosition, isChecked)
                }
            }

            return holder
        }

        /**
         * Turning the switch on schedules the alarm and stores status 1, and turning it off
         * cancels it and stores 0; notifyItemChanged then asks for the row to be bound again.
         */
        fun updateAlarm(position: Int, state: Boolean) {
            val appointment = getItem(position)
            if (state) createAlarm(appointment)
            else cancelAlarm(appointment)
            notifyItemChanged(position)
        }

        private fun createAlarm(appointment: Appointment) {
            // A null title becomes an empty string and a null timeBefore becomes 0.
            AlarmUtils.instance.createAlarm(
                baseContext,
                appointment._id,
                appointment.title ?: "",
                appointment.timeBefore?.toLong() ?: 0,
                appointment.type, appointment.alarmDate
            )
            viewModel.updateAppointment(appointment._id, 1)
        }

        private fun cancelAlarm(appointment: Appointment) {
            AlarmUtils.instance.cancelAlarm(this@RemindersActivity, appointment._id)
            viewModel.updateAppointment(appointment._id, 0)
        }

        override fun onBindViewHolder(holder: AppointmentHolder, position: Int) {
            val appointment = getItem(position)
            holder.itemView.isSelected = selectionStates[appointment._id] == true
            holder.bulletText.text = getDetailsTime(appointment.alarmDate, outputTimeFormat)
            // Status 1 means enabled; any other value shows the switch off and greys out the
            // texts.
            val status = appointment.status == 1
            // The guard is off only while isChecked is set below, then restored for user toggles.
            holder.enableCheckListener = false
            holder.status.isChecked = status
            holder.titleText.isEnabled = status
            holder.bulletText.isEnabled = status
            holder.detailsText.isEnabled = status
            holder.enableCheckListener = true
            holder.titleText.text = appointment.title
            holder.itemView.tag = appointment._id
            // Type 1 shows today, tomorrow or a date; type 2 shows the daily text; type 3 adds the
            // weekday, for example "Monday" in Locale.US; other types show nothing.
            holder.detailsText.text = when (appointment.type) {
                1 -> getDetails(appointment.alarmDate)
                2 -> getString(R.string.repeat_everyday)
                3 -> getString(R.string.repeat_every_week) + " " + getDetailsTime(
                    appointment.alarmDate, outputWeekdayFormat
                )
                else -> ""
            }
        }

        /**
         * Shared by the time column (HH:mm) and the weekly weekday (EEEE), depending on the format
         * passed in.
         */
        private fun getDetailsTime(alarmDate: Date, outputTimeFormat: SimpleDateFormat): String {
            return try {
                outputTimeFormat.format(alarmDate)
            } catch (e: ParseException) {
                e.printStackTrace()
                ""
            }
        }

        /**
         * Both dates are cut to midnight by a format and parse round trip, so dayDifference is the
         * length of the days between them in milliseconds. For example, a date one day after
         * currentDate gives dayDifference = 86400000 (23 or 25 hours when the clocks change) and
         * shows "tomorrow". A dayDifference of 0 shows "today", and past or later dates show the
         * full date.
         */
        private fun getDetails(alarmDate: Date): String {
            val date = justDateFormat.parse(justDateFormat.format(alarmDate)) ?: Date()
            val dayDifference = (date.time - currentDate.time)
            return if (dayDifference == 0L) getString(R.string.today_format)
            else if (dayDifference in 1..90000000) getString(R.string.tomorrow_format)
            else dateFormat.format(alarmDate)
        }
    }

    /**
     * Caches the row's views; enableCheckListener is per row because holders are reused for
     * different appointments.
     */
    class AppointmentHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val detailsText: TextView = itemView.findViewById(R.id.details)
        val titleText: TextView = itemView.findViewById(R.id.title)
        val bulletText: TextView = itemView.findViewById(R.id.bullet)
        val status: SwitchCompat = itemView.findViewById(R.id.status)
        var enableCheckListener: Boolean = true
    }

    private fun drawAlertView() {
        // Below Q the overlay switch keeps the visibility set by the layout and gets no state or
        // listener here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            findViewById<SwitchMaterial>(R.id.enable_alert_window).visibility = View.VISIBLE
            // The checked state only mirrors Settings.canDrawOverlays; tapping opens the app's
            // overlay settings page with request code 1001.
            findViewById<SwitchMaterial>(R.id.enable_alert_window).isChecked =
                Settings.canDrawOverlays(this)
            findViewById<SwitchMaterial>(R.id.enable_alert_window).setOnClickListener {
                startActivityForResult(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")
                    ), 1001
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs again on every resume so the switch shows the permission after returning from the
        // settings screen.
        drawAlertView()
    }

    /**
     * Passed to the adapter for list diffing: rows are the same item when their _id matches, and
     * their contents are the same when the objects are equal.
     */
    companion object DiffCallback : DiffUtil.ItemCallback<Appointment>() {
        override fun areItemsTheSame(oldItem: Appointment, newItem: Appointment): Boolean {
            return oldItem._id == newItem._id
        }

        override fun areContentsTheSame(oldItem: Appointment, newItem: Appointment): Boolean {
            return oldItem == newItem
        }
    }

}
