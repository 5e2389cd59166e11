// Stand-in for Google Mobile Ads' AdListener (play-services-ads), which is not available here.
// The stand-in AdView never calls it.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLeftApplication() {
    }
}
