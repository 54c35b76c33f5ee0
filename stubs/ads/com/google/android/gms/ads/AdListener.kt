// Stand-in for the ad SDK's listener: the callbacks that an AdView's owner may override. The stand-in
// AdView serves no ad, so none is called.
package com.google.android.gms.ads

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
    open fun onAdOpened() {}
    open fun onAdClicked() {}
    open fun onAdLeftApplication() {}
    open fun onAdClosed() {}
}
