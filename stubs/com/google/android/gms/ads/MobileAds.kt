// A plain stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: it has
// only the members the app calls, serves no ads and shows nothing.
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

object MobileAds {
    fun initialize(context: Context) = Unit
}

class AdSize private constructor() {
    companion object {
        val SMART_BANNER = AdSize()
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    var adSize: AdSize? = null

    fun loadAd(request: AdRequest) = Unit
    fun resume() = Unit
    fun pause() = Unit
    fun destroy() = Unit
}
