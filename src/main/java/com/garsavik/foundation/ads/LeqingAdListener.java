/*
 * Listener base with empty defaults, so subclasses override only needed events.
 */
package com.garsavik.foundation.ads;

public abstract class LeqingAdListener {
    public void onAdReady() {}

    public void onAdFailed(int errCode) {}

    public void onAdImpressed() {}

    public void onAdClicked() {}
}
