/*
 * Receives alarm broadcasts and passes each one, with its action and all extras, to
 * AssistantService. For the reminder alarm action it also opens AlarmActivity when allowed. Any
 * exception is caught and logged so a failure does not escape onReceive.
 */
package com.nornerio.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.nornerio.core.AssistantService

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, aIntent: Intent) {
        try {
            Log.d("PAAlarmReceiver", "in receiver : " + aIntent.action)

            val action = aIntent.action

            val myIntent = Intent(context, AssistantService::class.java)
            myIntent.action = action
            myIntent.putExtras(aIntent)

            // From Android 8 on, a start from the background has to be a foreground service start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(myIntent)
            } else {
                context.startService(myIntent)
            }

            if(action == "com.nornerio.ACTION_PA_ALARM") {

                // From Android 10 on, the alarm screen opens only if the app may draw over other
                // apps. Earlier versions always open it, and without the permission only the
                // service learns of the alarm.
                val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Settings.canDrawOverlays(context)
                } else {
                    true
                }
                if(permission) {
                    val alarmIntent = Intent(context, AlarmActivity::class.java)
                    alarmIntent.putExtra("title", aIntent.getStringExtra("title"))
                    alarmIntent.putExtra("time_before", aIntent.getLongExtra("time_before", 0L))
                    // Required because the activity is started from a context that is not an
                    // activity.
                    alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.applicationContext.startActivity(alarmIntent)
                }

            }

        } catch (e: Exception) {
            Log.d("PAAlarmReceiver", "in receiver : " + e)
            e.printStackTrace()
        }
    }
}
