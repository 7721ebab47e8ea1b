// Stand-in for Google Mobile Ads' banner sizes (an ad service, not on Maven Central).
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
