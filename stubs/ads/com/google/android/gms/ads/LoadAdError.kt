// Stand-in for the ad SDK's load error, which AdListener.onAdFailedToLoad is given.
package com.google.android.gms.ads

class LoadAdError
