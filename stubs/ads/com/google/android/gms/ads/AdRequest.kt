// Stand-in for the ad SDK's ad request: it carries nothing, as no ad network is behind AdView.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
