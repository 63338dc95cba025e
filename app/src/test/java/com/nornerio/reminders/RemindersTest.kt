/*
 * Tests the reminders feature under Robolectric: the list screen, the new-reminder form, alarm
 * scheduling through AlarmUtils, the alarm broadcast and screen, and the notifications from
 * AssistantService. Most tests seed rows through the appointment DAO with add, open
 * RemindersActivity with reminders, act on the views, and then check the shadow AlarmManager and
 * NotificationManager. Scheduled alarms are identified by the "title" extra of each alarm's
 * PendingIntent intent. Some tests change the default time zone with inZone or atLocalTime to fix
 * the local clock, and the saved zone is restored afterwards. Dates are built from the current
 * day, so the assertions do not depend on the day the tests run.
 */
package com.nornerio.reminders

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener
import com.google.android.material.switchmaterial.SwitchMaterial
import com.nornerio.AppTest
import com.nornerio.R
import com.nornerio.core.AssistantService
import com.nornerio.db.Appointment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RemindersTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Both are getters, so each access fetches the system service again and wraps it in a new
     * shadow rather than keeping one from construction.
     */
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * A SimpleDateFormat takes the default zone when it is built, so this one keeps the zone
     * current when the test instance was created, even inside inZone.
     */
    private val dateTime = SimpleDateFormat("dd/MM/yyyy HH:mm")

    /**
     * Formats today shifted by offset days as dd/MM/yyyy, appends the wall-clock time and parses
     * the result back. For example, day(1, "09:30") is tomorrow at 09:30 and day(-3, "18:00") is
     * three days ago. The !! throws if parsing yields null.
     */
    private fun day(offset: Int, time: String): Date {
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) }.time
        return dateTime.parse(SimpleDateFormat("dd/MM/yyyy").format(day) + " " + time)!!
    }

    /**
     * Every seeded row has timeBefore "0", so its alarm fires at the stored time. Status 1 is the
     * switched-on state and tests pass 0 for a switched-off row. addArmed uses the insert's result
     * as the alarm id.
     */
    private fun add(title: String, date: Date, type: Int, status: Int = 1) =
        db { appointmentDao().insert(Appointment(title = title, alarmDate = date, type = type, timeBefore = "0", status = status)) }

    /**
     * The wait needs both the exact row count and no pending layout, so getChildAt returns
     * laid-out rows. Passing 0 waits for an empty list.
     */
    private fun reminders(rows: Int): Pair<RemindersActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(RemindersActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        idleUntil { list.childCount == rows && !list.isLayoutRequested }
        return activity to list
    }

    /**
     * Returns the bullet, title and details texts in that order. The first test sorts rows on
     * element 0, the time in the bullet, because it does not check adapter order.
     */
    private fun texts(row: View) = listOf(R.id.bullet, R.id.title, R.id.details).map { row.findViewById<TextView>(it).text.toString() }

    /**
     * Takes the next started service from the shadow application, so each call uses up one intent.
     * The call fails if that intent does not target AssistantService.
     */
    private fun startedService(): Intent {
        val intent = shadowOf(app).nextStartedService
        assertEquals(AssistantService::class.java.name, intent.component!!.className)
        return intent
    }

    /**
     * Returns the "android.text" extra of notification 1001, or null while that notification is
     * absent, so a wait can poll it.
     */
    private fun summary() = notifications.getNotification(1001)?.extras?.getCharSequence("android.text")?.toString()

    /** The titles of the reminders that have an alarm, sorted. */
    private fun armed() = alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.getStringExtra("title") }.sorted()

    /** A daily reminder for today at [time], saved and armed as the form does. */
    private fun addArmed(title: String, time: String) =
        AlarmUtils.instance.createAlarm(app, add(title, day(0, time), 2).toInt(), title, 0, 2, day(0, time))

    /** Runs [block] with the default zone set to one where the clock now reads [hour]:[minute]. */
    private fun atLocalTime(hour: Int, minute: Int, block: () -> Unit) {
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // Gives the minutes by which the target time is ahead of UTC now. The double modulo keeps
        // the result in 0..1439 because Kotlin's % keeps the dividend's sign. Example: target
        // 23:30 with UTC at 10:00 gives 1410 - 600 = 810.
        val ahead = ((hour * 60 + minute - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE)) % 1440 + 1440) % 1440
        // Values above 720 become negative, so 810 becomes -630. The offset always stays within
        // -11:59..+12:00.
        val offset = if (ahead > 720) ahead - 1440 else ahead
        // Builds a custom zone id such as "GMT-10:30". The minutes part is needed because the
        // offset is not always whole hours.
        inZone("GMT%s%02d:%02d".format(if (offset < 0) "-" else "+", Math.abs(offset) / 60, Math.abs(offset) % 60), block)
    }

    /**
     * The finally block restores the saved zone even when an assertion inside block fails, so
     * later tests are unaffected.
     */
    private fun inZone(id: String, block: () -> Unit) {
        val saved = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone(id))
            block()
        } finally {
            TimeZone.setDefault(saved)
        }
    }

    /**
     * Clicks the add button and returns the view of the fragment tagged "new_appointment".
     * requireView throws if that fragment has no view.
     */
    private fun openForm(activity: RemindersActivity): View {
        activity.findViewById<View>(R.id.add).performClick()
        return shownFragment(activity, "new_appointment").requireView()
    }

    @Test
    fun listShowsTimeTitleDayOrRepeatAndSwitch() {
        add("dentist", day(1, "09:30"), 1)
        add("walk", day(0, "07:00"), 2, status = 0)
        add("gym", day(2, "18:15"), 3)
        val (_, list) = reminders(3)
        val weekday = SimpleDateFormat("EEEE").format(day(2, "18:15"))
        assertEquals(listOf(listOf("07:00", "walk", "Repeats every day"), listOf("09:30", "dentist", "tomorrow"),
            listOf("18:15", "gym", "Repeats every $weekday")), (0..2).map { texts(list.getChildAt(it)) }.sortedBy { it[0] })
        val switches = (0..2).map { list.getChildAt(it).findViewById<SwitchCompat>(R.id.status).isChecked }
        assertEquals(2, switches.count { it })
    }

    @Test
    fun emptyListShowsTheMessage() {
        val (activity, _) = reminders(0)
        val msg = activity.findViewById<TextView>(R.id.msg)
        idleUntil { msg.visibility == View.VISIBLE }
        assertEquals("No reminders yet", msg.text.toString())
    }

    @Test
    fun newRemindersAreSavedEachWithItsAlarmAndTheServiceTold() {
        val (activity, list) = reminders(0)
        for ((rows, time) in listOf(1 to "10:00", 2 to "11:00")) {
            val view = openForm(activity)
            val title = view.findViewById<EditText>(R.id.title_text)
            idleUntil { title.text.toString() == "Reminder $rows" }
            view.findViewById<TextView>(R.id.date_text).text = SimpleDateFormat("dd MMM yyyy").format(day(1, time))
            view.findViewById<TextView>(R.id.time_text).text = time
            view.findViewById<Spinner>(R.id.hours).setSelection(1)
            view.findViewById<Spinner>(R.id.minutes).setSelection(30)
            view.findViewById<View>(R.id.saveBtn).performClick()
            idleUntil { list.childCount == rows }
        }
        assertEquals(listOf("Reminder 1", "Reminder 2"), armed())
        assertEquals(day(1, "10:00").time - 5400000, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        assertEquals("com.nornerio.ACTION_UPDATE", startedService().action)
        assertEquals("5400000", db { appointmentDao().select(SimpleDateFormat("dd/MM/yyyy").format(day(1, "10:00")))!![0].timeBefore })
    }

    @Test
    fun formStartsAtTheNextHourOnItsDayKeepsATypeAndShowsThePickedDay() {
        val (activity, _) = reminders(0)
        atLocalTime(23, 30) {
            val view = openForm(activity)
            val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }.time
            assertEquals(SimpleDateFormat("dd MMM yyyy").format(tomorrow), view.findViewById<TextView>(R.id.date_text).text.toString())
            assertEquals("0:00", view.findViewById<TextView>(R.id.time_text).text.toString())
            val daily = view.findViewById<View>(R.id.type2)
            repeat(2) { daily.performClick() }
            assertEquals(R.id.type2, view.findViewById<MaterialButtonToggleGroup>(R.id.type).checkedButtonId)
        }
        // The form opened in the previous block is still showing. The picker's positive listeners
        // are private, so they are read by reflection and called with a UTC-midnight value. At
        // GMT-09:00 the form must still show that UTC day rather than the day before.
        inZone("GMT-09:00") {
            val view = shownFragment(activity, "new_appointment").requireView()
            view.findViewById<View>(R.id.date_text).performClick()
            val picker = shownFragment(activity, "date_picker")
            @Suppress("UNCHECKED_CAST")
            val listeners = MaterialDatePicker::class.java.getDeclaredField("onPositiveButtonClickListeners")
                .apply { isAccessible = true }.get(picker) as Set<MaterialPickerOnPositiveButtonClickListener<Long>>
            listeners.forEach { it.onPositiveButtonClick(1797724800000L) } // 20 Dec 2026, 00:00 UTC
            assertEquals("20 Dec 2026", view.findViewById<TextView>(R.id.date_text).text.toString())
        }
    }

    @Test
    fun titleThatExistsInAnyCaseIsRefused() {
        add("Reminder 1", day(1, "10:00"), 1)
        val (activity, _) = reminders(1)
        activity.findViewById<View>(R.id.add).performClick()
        val view = shownFragment(activity, "new_appointment").requireView()
        val title = view.findViewById<EditText>(R.id.title_text)
        idleUntil { title.text.toString() == "Reminder 2" }
        title.setText("reminder 1")
        assertEquals("Name already exist", title.error)
        view.findViewById<View>(R.id.saveBtn).performClick()
        assertEquals("Reminder already exist", ShadowToast.getTextOfLatestToast())
        Thread.sleep(100)
        assertEquals(listOf("Reminder 1"), db { appointmentDao().titles() })
    }

    @Test
    fun switchCancelsOrSetsItsOwnAlarmAndDimsTheRow() {
        addArmed("walk", "07:00")
        addArmed("gym", "08:00")
        val (_, list) = reminders(2)
        val title = list.getChildAt(0).findViewById<TextView>(R.id.title)
        val shown = title.currentTextColor
        list.getChildAt(0).findViewById<SwitchCompat>(R.id.status).isChecked = false
        idleUntil { !list.getChildAt(0).findViewById<TextView>(R.id.title).isEnabled }
        assertTrue(list.getChildAt(0).findViewById<TextView>(R.id.title).currentTextColor != shown)
        assertEquals(listOf("gym"), armed())
        assertEquals(0, db { appointmentDao().select(SimpleDateFormat("dd/MM/yyyy").format(Date()))!![0].status })
        list.getChildAt(0).findViewById<SwitchCompat>(R.id.status).isChecked = true
        idleUntil { list.getChildAt(0).findViewById<TextView>(R.id.title).isEnabled }
        assertEquals(listOf("gym", "walk"), armed())
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm()!!.interval)
    }

    @Test
    fun selectedRemindersAreDeletedAndBackOnlyClearsASelection() {
        addArmed("walk", "07:00")
        addArmed("gym", "08:00")
        val (activity, list) = reminders(2)
        val bar = activity.findViewById<BottomAppBar>(R.id.bottomAppBar)
        longPress(list.getChildAt(0))
        list.getChildAt(1).findViewById<View>(R.id.bullet).performClick()
        assertEquals("2 selected", activity.findViewById<TextView>(R.id.custom_title).text.toString())
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals(View.GONE, bar.visibility)
        assertEquals(listOf("gym", "walk"), armed())

        idleUntil { !list.isLayoutRequested }
        list.getChildAt(0).performLongClick()
        bar.menu.performIdentifierAction(R.id.delete, 0)
        idleUntil { list.childCount == 1 }
        assertEquals(listOf("gym"), armed())
    }

    @Test
    fun firedAlarmNotifiesAndOpensTheAlarmScreen() {
        ShadowSettings.setCanDrawOverlays(true)
        app.sendBroadcast(Intent("com.nornerio.ACTION_PA_ALARM").setPackage(app.packageName)
            .putExtra("title", "dentist").putExtra("time_before", 5400000L))
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val started = startedService()
        assertEquals("com.nornerio.ACTION_PA_ALARM", started.action)
        Robolectric.buildService(AssistantService::class.java, started).create().startCommand(0, 1)
        val alarmText = notifications.getNotification(1002).extras.getCharSequence("android.text").toString()
        assertTrue(alarmText, Regex("\\d\\d:\\d\\d [AP]M dentist").matches(alarmText))

        val alarm = Robolectric.buildActivity(AlarmActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals("dentist", alarm.findViewById<TextView>(R.id.alarmTitle).text.toString())
        assertEquals("You have an appointment after 1 Hours 30 Minutes", alarm.findViewById<TextView>(R.id.alarmText).text.toString())
        alarm.findViewById<View>(R.id.okBtn).performClick()
        assertTrue(alarm.isFinishing)
    }

    @Test
    fun leadTimeTextAndNoAlarmScreenWithoutOverlay() {
        val texts = mapOf(0L to "You have an appointment now", 900000L to "You have an appointment after 15 Minutes",
            3600000L to "You have an appointment after 60 Minutes")
        for ((lead, text) in texts) {
            val alarm = Robolectric.buildActivity(AlarmActivity::class.java, Intent().putExtra("time_before", lead)).setup().get()
            assertEquals(text, alarm.findViewById<TextView>(R.id.alarmText).text.toString())
        }
        ShadowSettings.setCanDrawOverlays(false)
        AlarmReceiver().onReceive(app, Intent("com.nornerio.ACTION_PA_ALARM"))
        startedService()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun dailySummaryCountsTodaysRemindersOrRemovesItself() {
        add("walk", day(0, "07:00"), 2)
        add("gym", day(0, "08:00"), 1)
        add("dentist", day(1, "09:00"), 1)
        val service = Robolectric.buildService(AssistantService::class.java).create().get()
        idleUntil { summary() == "You have 2 appointments today" }
        db { appointmentDao().delete(intArrayOf(1, 2)) }
        service.onStartCommand(Intent("com.nornerio.ACTION_UPDATE"), 0, 2)
        idleUntil { shadowOf(service).isForegroundStopped }
    }

    @Test
    fun greetingFollowsTheHour() {
        // For each hour, the zone is set so the clock reads that hour, and a fresh service's
        // foreground title must match the greeting.
        for ((hour, greeting) in listOf(8 to "Good Morning", 13 to "Good Afternoon", 18 to "Good Evening", 22 to "Good Night")) {
            atLocalTime(hour, 0) {
                val service = Robolectric.buildService(AssistantService::class.java).create().get()
                assertEquals(greeting, shadowOf(service).lastForegroundNotification.extras.getCharSequence("android.title").toString())
            }
        }
    }

    @Test
    fun bootStartsTheServiceWhichReschedulesSwitchedOnAlarmsOfEveryDay() {
        add("walk", day(0, "00:05"), 2)
        add("gym", day(0, "00:10"), 2, status = 0)
        add("run", day(0, "00:15"), 2)
        add("dentist", day(1, "09:00"), 1)
        add("yoga", day(-3, "18:00"), 3)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        val started = startedService()
        assertEquals(Intent.ACTION_BOOT_COMPLETED, started.action)
        Robolectric.buildService(AssistantService::class.java, started).create().startCommand(0, 1)
        idleUntil { alarms.scheduledAlarms.size == 4 }
        assertEquals(listOf("dentist", "run", "walk", "yoga"), armed())
        assertEquals(day(-3, "18:00").time, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
    }

    @Test
    fun overlaySwitchShowsThePermissionAndOpensItsSetting() {
        ShadowSettings.setCanDrawOverlays(true)
        val (activity, _) = reminders(0)
        val switch = activity.findViewById<SwitchMaterial>(R.id.enable_alert_window)
        assertEquals(View.VISIBLE to true, switch.visibility to switch.isChecked)
        switch.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION to "package:com.nornerio", intent.action to intent.dataString)
    }

    @Test
    fun alarmRulesSkipPastOneTimeAndRepeatDailyOrWeekly() {
        AlarmUtils.instance.createAlarm(app, 1, "past", 0, 1, Date(System.currentTimeMillis() - 60000))
        assertNull(alarms.peekNextScheduledAlarm())
        val due = Date(System.currentTimeMillis() + 3600000)
        for ((type, interval) in listOf(1 to 0L, 2 to AlarmManager.INTERVAL_DAY, 3 to AlarmManager.INTERVAL_DAY * 7)) {
            AlarmUtils.instance.createAlarm(app, 1, "due", 600000, type, due)
            val alarm = alarms.peekNextScheduledAlarm()!!
            assertEquals(due.time - 600000 to interval, alarm.triggerAtTime to alarm.interval)
        }
    }
}
