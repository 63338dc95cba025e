/*
 * Runs process-wide setup: turns on AppCompat vector drawables from resources, starts Mobile Ads
 * initialization in a coroutine, and installs MultiDex when the base context attaches, which
 * happens before onCreate.
 */
package com.nornerio.core

import android.content.Context
import android.util.Log

import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication

import com.google.android.gms.ads.MobileAds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AssistantApplication : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // The scope names no dispatcher, so the launch runs on Dispatchers.Default, off the main
        // thread.
        val scope = CoroutineScope(Job())
        scope.launch {
            MobileAds.initialize(applicationContext)
            Log.d("#####", "MobileAds Initialized")
        }
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(base)
    }
}
