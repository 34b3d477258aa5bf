// Stand-in for the AdMob classes the app calls (play-services-ads is served by no registry here).
// An ad service is not rebuilt: nothing is initialised or requested, and the AdView shows no ad.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

object MobileAds {
    fun initialize(context: Context, applicationId: String) {}
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Does nothing here, whereas the real AdView requests and shows an ad.
     */
    fun loadAd(request: AdRequest) {}
}
