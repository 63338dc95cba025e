/*
 * Base for screens whose layout has a view with id toolbar and may have an ad_data container. The
 * overridden setContentView makes the toolbar the action bar with an up arrow, then sets up
 * shared-element transitions, then adds a banner ad. The banner follows the activity through
 * onResume, onPause and onDestroy. Subclasses must set overrideTransition and containerId before
 * calling setContentView, because both are read there.
 */
package com.nornerio.core

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.transition.platform.MaterialContainerTransform
import com.google.android.material.transition.platform.MaterialContainerTransformSharedElementCallback
import com.nornerio.R

abstract class BaseActivity : AppCompatActivity() {
    private var adView: AdView? = null

    /**
     * True makes this screen the receiving end of a container transform; false sets it up as the
     * screen that starts one.
     */
    var overrideTransition: Boolean = true

    /**
     * Id of the view that gets the shared transition name and is the transform target; it defaults
     * to the window content root.
     */
    var containerId: Int = android.R.id.content

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is added, so this runs before
        // super.onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        }
        super.onCreate(savedInstanceState)
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        if (overrideTransition)
            setupTransition()
        else setupTransitionParent()

        loadAd()
    }

    private fun setupTransitionParent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setExitSharedElementCallback(MaterialContainerTransformSharedElementCallback())
            window.sharedElementsUseOverlay = false
        }
    }

    private fun setupTransition() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val view = findViewById<View>(containerId)
            // Shared elements are matched by transition name, so the launching view must carry
            // this same name.
            view.transitionName = "shared_element_container"
            setEnterSharedElementCallback(MaterialContainerTransformSharedElementCallback())
            // Tablets, flagged by the sw600 boolean resource, get a 400 ms enter animation and
            // phones get 300 ms; the return transform is always 250 ms.
            val duration = if (isTablet()) 400L else 300L
            val enterTransform = MaterialContainerTransform().apply {
                addTarget(containerId)
                this.duration = duration
                setEndContainerColor(Color.WHITE)
            }
            window.sharedElementEnterTransition = enterTransform
            val returnTransform = MaterialContainerTransform().apply {
                addTarget(containerId)
                this.duration = 250L
            }
            window.sharedElementReturnTransition = returnTransform
        }
    }

    private fun isTablet(): Boolean {
        return resources.getBoolean(R.bool.sw600)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up navigation is treated as back, and true is returned for every item, including items
        // not handled here.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return true
    }

    private fun loadAd() {
        adView = AdView(this).apply {
            adUnitId = "ca-app-pub-0000000000000000/0000000000"
            adSize = AdSize.SMART_BANNER
        }

        // If the layout has no ad_data view, the ad view is never attached, but it is still asked
        // to load.
        findViewById<LinearLayout>(R.id.ad_data)?.addView(adView)
        val adRequest = AdRequest.Builder().build()
        adView?.loadAd(adRequest)
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()
    }

    override fun onPause() {
        adView?.pause()
        super.onPause()
    }

    override fun onDestroy() {
        // The ad view is detached and destroyed before super.onDestroy, and the reference is
        // cleared so that it is not held past this activity.
        findViewById<LinearLayout>(R.id.ad_data)?.removeView(adView)
        adView?.destroy()
        adView = null
        super.onDestroy()
    }
}
