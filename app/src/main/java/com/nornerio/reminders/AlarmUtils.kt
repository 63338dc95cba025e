/*
 * Schedules and cancels reminder alarms through AlarmManager. createAlarm builds a broadcast to
 * AlarmReceiver carrying the reminder's id, title, type and lead time. cancelAlarm rebuilds an
 * intent with the same target, action and request code so that it refers to the same
 * PendingIntent. One shared object is exposed as instance.
 */
package com.nornerio.reminders

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.Date

class AlarmUtils {

    companion object {

        val instance = AlarmUtils()
    }

    fun cancelAlarm(context: Context?, id: Int) {

        // With a null context there is nothing to cast, so the cast throws; callers must pass a
        // real context.
        val alarmManager = context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // Must match the intent used in createAlarm for the pending intent to be found
        val myIntent = Intent(context, AlarmReceiver::class.java)
        myIntent.setAction("com.nornerio.ACTION_PA_ALARM")

        myIntent.putExtra("_id", id)

        // Extras are ignored when intents are matched, so the reminder's id is the request code:
        // each reminder has its own PendingIntent.
        val pendingIntent =
            PendingIntent.getBroadcast(
                context,
                id,
                myIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )

        alarmManager.cancel(pendingIntent)
    }

    fun createAlarm(
        context: Context?,
        id: Int,
        theTitleText: String,
        theTimeBefore: Long,
        theType: Int,
        theDate: Date
    ) {
        val alarmManager = context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val myIntent = Intent(context, AlarmReceiver::class.java)

        myIntent.setAction("com.nornerio.ACTION_PA_ALARM")
        myIntent.putExtra("_id", id)
        myIntent.putExtra("title", theTitleText)
        myIntent.putExtra("type", theType)
        myIntent.putExtra("time_before", theTimeBefore)

        // If a PendingIntent for this id already exists, FLAG_UPDATE_CURRENT puts the new extras
        // into it, and AlarmManager replaces any alarm already set with it. Rescheduling a
        // reminder therefore updates its title and times.
        val pendingIntent =
            PendingIntent.getBroadcast(
                context,
                id,
                myIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )

        // The fire time is the reminder's date minus the lead time, so 10:00 with 900000 ms fires
        // at 09:45.
        val theTime = theDate.time - theTimeBefore

        when (theType) {

            // Type 1 fires once and is skipped if its fire time has already passed.
            1 -> {

                if(theTime < System.currentTimeMillis()) {
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, theTime, pendingIntent)
                }
            }

            2 -> {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, theTime , AlarmManager.INTERVAL_DAY, pendingIntent)
            }
            else -> {
                // Type 2 repeats daily, and every other type repeats weekly (INTERVAL_DAY * 7 is
                // 604800000 ms).
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, theTime , AlarmManager.INTERVAL_DAY * 7, pendingIntent)

            }
        }
    }

}
