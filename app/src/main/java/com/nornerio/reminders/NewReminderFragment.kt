/*
 * Shows a dialog for making a reminder: the user picks a title, date, time, alarm type and lead
 * time, and the reminder is saved as an Appointment and scheduled as an alarm. onCreate gets the
 * DAO. onViewCreated wires the views, fills in a default date and time, and starts a background
 * load of the existing titles. That load fills titleList, which the title watcher uses to flag
 * duplicates, and puts a suggested name in the title field. On save, the shown date text is
 * rewritten in the database pattern, joined with the time text and parsed. The reminder is then
 * inserted on the IO dispatcher, and the alarm, service update and dismiss follow on Main.
 */
package com.nornerio.reminders

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.app.TimePickerDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.transition.platform.MaterialContainerTransform
import com.nornerio.R
import com.nornerio.core.AssistantService
import com.nornerio.db.AppDatabase
import com.nornerio.db.Appointment
import com.nornerio.db.AppointmentDao
import com.nornerio.util.ListUtil
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewReminderFragment : DialogFragment() {

    /**
     * Set only in onCreate when a context exists; because it is lateinit, any use before that
     * throws.
     */
    private lateinit var appointmentDao: AppointmentDao

    /**
     * The save path chains these formats: date text in uiDateTVFormat is reparsed, formatted with
     * dbDateFormat, joined with the time text and parsed by this pattern.
     */
    val dateTimeFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
    val uiDateTVFormat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
    val dbDateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The platform MaterialContainerTransform needs API 21, so older devices get no shared
        // element transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sharedElementEnterTransition = MaterialContainerTransform()
        }

        context?.let {
            appointmentDao = AppDatabase.getInstance(it).appointmentDao()
        }
    }

    /**
     * Stays null until loadNewReminderName finishes; while it is null, the title watcher skips the
     * duplicate check.
     */
    var titleList: List<String>? = null
    /**
     * titleList is assigned before the name is set on Main, so the setText fires the watcher with
     * the list already loaded. If the view is gone by then, view? skips the update.
     */
    private fun loadNewReminderName(namePrefix: String = "Reminder") {
        CoroutineScope(Dispatchers.IO).launch {
            titleList = appointmentDao.titles()
            val newName = ListUtil().predictNextName(titleList, namePrefix)

            withContext(Dispatchers.Main) {
                view?.findViewById<EditText>(R.id.title_text)?.setText(newName)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.new_appointment_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val title = view.findViewById<TextView>(R.id.title_text)
        val date = view.findViewById<TextView>(R.id.date_text)
        val time = view.findViewById<TextView>(R.id.time_text)
        val type = view.findViewById<MaterialButtonToggleGroup>(R.id.type)
        val timeBeforeHr = view.findViewById<Spinner>(R.id.hours)
        val timeBeforeMin = view.findViewById<Spinner>(R.id.minutes)

        // Yields "0 <hours>" through "12 <hours>" and "0 <minutes>" through "60 <minutes>"; the
        // save click reads back only the leading number.
        val hours = arrayOfStringIndex(getString(R.string.hours), 13)
        val minutes = arrayOfStringIndex(getString(R.string.minutes), 61)

        // Listen for text changes
        title.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // The comparison ignores case, so a title differing from an existing one only in
                // case still counts as taken.
                titleList?.let { list ->
                    val isTitleExist = list.any { it.equals(s.toString(), true) }
                    // Set error message if exists otherwise set null
                    title.error =
                        if (isTitleExist)
                            getString(R.string.error_category_exist)
                        else null
                }
            }

        })

        context?.let {
            timeBeforeHr.adapter = ArrayAdapter(it, R.layout.spinner, hours)
            timeBeforeMin.adapter = ArrayAdapter(it, R.layout.spinner, minutes)
        }

        // Set initial values
        Calendar.getInstance().apply {
            // Adding an hour can roll over the date; at 23:30 the time shows "0:00" and the date
            // becomes the next day. The hour is not zero-padded, but dateTimeFormat's HH still
            // parses a single digit.
            add(Calendar.HOUR_OF_DAY, 1)
            // The time starts at the next full hour with minutes at 00, on that hour's date.
            time.text = "${get(Calendar.HOUR_OF_DAY)}:00"
            date.text = uiDateTVFormat.format(this.time)
        }

        val saveBtn = view.findViewById<Button>(R.id.saveBtn)

        saveBtn.setOnClickListener {
            val titleText = title.text.toString()
            val dateText = date.text.toString()
            val timeText = time.text.toString()
            var alarmType = 1

            // Lead time in milliseconds: "2 hours" and "30 minutes" give 2*3600000 + 30*60000 =
            // 9000000.
            val timeBefore =
                timeBeforeHr.selectedItem.toString().split(" ")[0].toInt() * 60 * 60 * 1000L +
                        timeBeforeMin.selectedItem.toString().split(" ")[0].toInt() * 60 * 1000L

            // alarmType keeps 1 when no button is checked or the id matches none of the three.
            when (type.checkedButtonId) {
                R.id.type1 -> alarmType = 1
                R.id.type2 -> alarmType = 2
                R.id.type3 -> alarmType = 3
            }

            // The error is non-null only while the watcher has found a duplicate title.
            if (title.error != null) {
                Toast.makeText(context, "Reminder already exist", Toast.LENGTH_SHORT).show()
            } else {
                CoroutineScope(Dispatchers.IO).launch {

                    // The date label is reformatted to dd/MM/yyyy so that, joined with the time,
                    // it matches dateTimeFormat.
                    val dbDate = dbDateFormat.format(uiDateTVFormat.parse(dateText))
                    val dateNTime = "$dbDate $timeText"

                    try {
                        val theDate = dateTimeFormat.parse(dateNTime)

                        // If the fragment is no longer attached, activity is null and nothing is
                        // inserted.
                        activity?.let {
                            // The row id returned by insert becomes the alarm's id after toInt.
                            val id = appointmentDao.insert(
                                Appointment(
                                title = titleText,
                                alarmDate = theDate,
                                type = alarmType,
                                timeBefore = timeBefore.toString()
                            ))

                            // Move back to Main Thread to set/start Alarm
                            launch(Dispatchers.Main) {
                                AlarmUtils.instance.createAlarm(
                                    it, id.toInt(), titleText, timeBefore, alarmType, theDate
                                )

                                // This runs after the alarm is created, so the service's update
                                // comes after the new alarm is set.
                                sendUpdateInService(it)

                                // The dialog closes only after a successful parse and insert; a
                                // ParseException leaves it open.
                                dismiss()
                            }
                        }
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                }
            }
        }

        date.setOnClickListener {

            // Create a MaterialDatePicker
            val datePicker = MaterialDatePicker.Builder.datePicker().build()

            // Set listener for date selection
            datePicker.addOnPositiveButtonClickListener { selection ->
                // The selection is the picked day's midnight in UTC.
                val selectedDate = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(selection))
                date.text = selectedDate
            }

            // Show the date picker
            activity?.supportFragmentManager?.let { datePicker.show(it, "date_picker") }

        }

        time.setOnClickListener {

            // Create a TimePickerDialog preset to the next full hour
            val calendar = Calendar.getInstance()
            // Presets the picker to the next hour with minute 0; the false argument selects the
            // 12-hour clock view.
            calendar.add(Calendar.HOUR_OF_DAY, 1)

            val timePickerDialog = TimePickerDialog(
                context, { _, hourOfDay, minute ->
                    // Handle selected time here
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                    calendar.set(Calendar.MINUTE, minute)
                    // The Calendar is passed as the format argument to the resource string. The
                    // result must still split into hours and minutes that dateTimeFormat's HH:mm
                    // can parse on save.
                    val formattedTime = String.format(
                        Locale.US, getString(R.string.time_format), calendar
                    )

                    time.text = formattedTime
                },
                calendar.get(Calendar.HOUR_OF_DAY),
                0,
                false
            )

            timePickerDialog.show()
        }

        // The localized prefix replaces the default of loadNewReminderName.
        val namePrefix = getString(R.string.reminder)
        loadNewReminderName(namePrefix)
    }

    /**
     * Each entry is its index followed by a space and the label, for example "3 hours" at index 3.
     */
    private fun arrayOfStringIndex(text: String, length: Int): Array<String> {
        val list = Array(length) { "" }
        for (i in 0 until length) {
            list[i] = "$i $text"
        }
        return list
    }

    /**
     * On API 26 and up the service is started as a foreground service; older versions use
     * startService. Both send the same update action.
     */
    fun sendUpdateInService(activity: FragmentActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceIntent = Intent(activity, AssistantService::class.java)
            serviceIntent.action = "com.nornerio.ACTION_UPDATE"
            activity.startForegroundService(serviceIntent)
        } else {
            val serviceIntent = Intent(activity, AssistantService::class.java)
            serviceIntent.action = "com.nornerio.ACTION_UPDATE"
            activity.startService(serviceIntent)
        }
    }
}
