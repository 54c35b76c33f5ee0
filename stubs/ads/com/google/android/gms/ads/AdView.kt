// Stand-in for the ad SDK's banner view, which no registry serves here: a plain view that inflates
// from the layout and shows where the banner goes. No ad network is behind it, so it serves no ad
// and calls no listener.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(adRequest: AdRequest) {
    }

    fun setAdListener(listener: AdListener) {
    }
}
