/*
 * Keeps a foreground notification that counts today's appointments, and raises a ringing
 * notification when an alarm intent arrives. onCreate registers a notification channel with an
 * alarm sound on API 26 and above, then asks for the first count. updateSystemNotification posts a
 * placeholder, queries the database on an IO coroutine, and back on the main thread either
 * replaces the placeholder with the count or removes it. onStartCommand picks its work from the
 * intent action: boot recounts and reschedules every switched-on appointment through AlarmUtils,
 * update recounts, and alarm rings and then recounts.
 */
package com.nornerio.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.nornerio.R
import com.nornerio.db.AppDatabase
import com.nornerio.reminders.AlarmUtils
import com.nornerio.reminders.RemindersActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AssistantService : LifecycleService() {

    private val tag = AssistantService::class.java.name

    override fun onCreate() {
        super.onCreate()

        // startNotification builds with this same id, so on API 26 and above both notification
        // kinds use this channel.
        val channelId = packageName
        val notificationManager = NotificationManagerCompat.from(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, packageName, NotificationManager.IMPORTANCE_DEFAULT)

            // From API 26 the channel's own sound and usage decide how its notifications sound, so
            // the raw resource is attached here.
            val alarmSound: Uri = Uri.parse("android.resource://" + packageName + "/" + R.raw.car_horn)
            val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build()

            channel.setSound(alarmSound, audioAttributes)

            notificationManager.createNotificationChannel(channel)
        }

        updateSystemNotification()
    }

    private fun updateSystemNotification() {
        // Puts the service in the foreground at once with a placeholder, before the slower
        // database query finishes.
        startNotification("Hi", true)
        lifecycleScope.launch(Dispatchers.IO) {
            val appointmentDao = AppDatabase.getInstance(this@AssistantService).appointmentDao()
            // The pattern is today's date in dd/MM/yyyy followed by %, and the DAO returns how
            // many entries match it.
            var appoints = appointmentDao.count("${SimpleDateFormat("dd/MM/yyyy").format(Date())}%")
            // Recurrent entries are checked one by one below and added to the same total.
            val all = appointmentDao.selectRecurrent()

            all?.also { list ->
                Log.d("##", "${list.size} ${list}")
                // "EE" gives the locale's short weekday name, so two dates compare equal here only
                // when they fall on the same weekday.
                val dateFormat = SimpleDateFormat("EE") // day of week ex. Sun
                val currentDate = Date(System.currentTimeMillis())
                val today = dateFormat.format(currentDate)
                for (i in list.indices) {
                    Log.d("##", " __ ${currentDate.time} :: ${list[i].alarmDate.time}")
                    // Only entries whose stored alarmDate is still ahead count. Type 1 always
                    // counts; any other type counts only when its weekday matches today's, e.g. an
                    // entry dated on a Sunday counts only on Sundays.
                    if (list[i].alarmDate.after(currentDate)) {
                        if (list[i].type == 1) {
                            ++appoints
                        } else if (dateFormat.format(list[i].alarmDate) == today) {
                            ++appoints
                        }
                    }
                }
            }
            // The notification calls below run on the main thread.
            withContext(Dispatchers.Main) {
                // A total of zero removes the summary notification instead of showing "0
                // appointments".
                if (appoints != 0)
                    startNotification("You have $appoints appointments today", true)
                else
                    clearNotification(true)
            }
        } // lifecycleScope
    }

    private fun clearNotification(isSys: Boolean) {
        // true also removes the foreground notification, while the service itself keeps running.
        stopForeground(isSys)
    }

    private fun startNotification(message: String, isSys: Boolean) {
        val intent = Intent(applicationContext, RemindersActivity::class.java)

        // Request code 0 with FLAG_UPDATE_CURRENT gives every notification the same PendingIntent,
        // which opens RemindersActivity.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val notification = NotificationCompat.Builder(applicationContext, packageName)
                .setSound(Uri.parse("android.resource://" + packageName + "/" + R.raw.car_horn)).setNotificationSilent()
                .setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000)).setWhen(System.currentTimeMillis())
                .setContentTitle(greeting())
                .setContentText(message)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(false)
                .setTicker(getText(R.string.app_name))
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_REMINDER)
                .build()
        // The summary uses id 1001 and alarms use 1002, so an alarm never replaces the summary,
        // and a newer alarm replaces an older one.
        if(isSys)
            startForeground(1001, notification)
        else {
            val notificationManager = NotificationManagerCompat.from(this)
            notificationManager.notify(1002, notification)

            lifecycleScope.launch(Dispatchers.IO) {
                // The sound is played directly through RingtoneManager, apart from the
                // notification.
                RingtoneManager.getRingtone(this@AssistantService, Uri.parse("android.resource://" + packageName + "/" + R.raw.car_horn)).play()
            }
        }
    }

    private fun greeting(): String {
        val rightNow = Calendar.getInstance()
        var greet = getString(R.string.hi)
        val currentHour = rightNow.get(Calendar.HOUR_OF_DAY)
        // Hours come from a 24-hour clock, e.g. 14 gives afternoon and 22 gives night.
        if (currentHour in 0..11) {
            greet = getString(R.string.morning) //"Morning"
        } else if (currentHour in 12..15) {
            greet = getString(R.string.afternoon) //"Afternoon"
        } else if (currentHour in 16..20) {
            greet = getString(R.string.evening) //"Evening"
        } else if (currentHour in 21..23) {
            greet = getString(R.string.night) //"Night"
        }
        return greet
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("p_assistant", "onStartCommand $intent action:${intent?.action}")

        // A null intent or an unknown action matches no branch and only reaches super.
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED -> {
                lifecycleScope.launch(Dispatchers.IO) {
                    // Both calls launch their own coroutines, so this outer coroutine only starts
                    // them.
                    updateSystemNotification()
                    reloadAlarms()
                }
            }
            "com.nornerio.ACTION_UPDATE" -> { // notify alarm updates
                updateSystemNotification()
            }
            "com.nornerio.ACTION_PA_ALARM" -> {
                // Prefixes the message with a 12-hour time, e.g. "07:30 PM".
                val currenttime = SimpleDateFormat("hh:mm aa").format(Date())
                var message = intent.getStringExtra("title")
                // Without a "title" extra the default reminder text is used.
                if (message == null) message = getString(R.string.you_have_app_now) //"You have an appointment now"
                startNotification("$currenttime $message", isSys = false)
                // Recounting now drops the alarm that just fired from the total if its time has
                // passed.
                updateSystemNotification()
            }
        }

        return super.onStartCommand(intent, flags, startId)
    }

    private fun reloadAlarms() {
        lifecycleScope.launch(Dispatchers.IO) {
            val appointmentDao = AppDatabase.getInstance(applicationContext).appointmentDao()
            // Every switched-on appointment is rescheduled, whatever its day: the empty prefix
            // matches every date string, and createAlarm skips one-time alarms already past.
            val appoints = appointmentDao.select("") ?: return@launch
            val currentDate = Date(System.currentTimeMillis())
            // Only entries with status 1 are rescheduled.
            for (appoint in appoints.filter { it.status == 1 }) {
                try {
                    // A missing or non-numeric timeBefore becomes 0, e.g. "15" gives 15 and "abc"
                    // gives 0.
                    val timeBefore = (appoint.timeBefore?.toLongOrNull()) ?: 0L
                    val start: Date = appoint.alarmDate

                    Log.d("Date", currentDate.toString() + " " + currentDate.time)
                    // createAlarm is called on the main thread, one appointment at a time.
                    withContext(Dispatchers.Main) {
                        AlarmUtils.instance.createAlarm(this@AssistantService, appoint._id, appoint.title ?: "", timeBefore, appoint.type, start)
                    }
                } catch (ex : Exception) {
                    Log.d(tag, "$ex ${appoint.timeBefore}")
                }
            } // for iterate
        } // lifecycleScope
    }
}
