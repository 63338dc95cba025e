/*
 * Starts AssistantService with the boot-completed action for any broadcast it gets, whatever that
 * intent's action is. It does nothing when the context is null.
 */
package com.nornerio.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

/**
 * Receive device BOOT_COMPLETED to start assistant service
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d("p_assistant", "onReceive $intent action:${intent?.action}")
        // From Android O on, this start goes through startForegroundService, which requires the
        // service to call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context?.let {
                val intent = Intent(it, AssistantService::class.java).apply {
                    action = Intent.ACTION_BOOT_COMPLETED
                }
                it.startForegroundService(intent)
            }
        } else context?.let {
            val intent = Intent(it, AssistantService::class.java).apply {
                action = Intent.ACTION_BOOT_COMPLETED
            }
            it.startService(intent)
        }
    }
}
