// Stand-in for Baidu's ad SDK banner view (an ad service, not rebuilt here): an empty view; no ad loads.
package com.baidu.mobads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, String adPlaceId) {
        super(context);
    }

    public static void setAppSid(Context context, String appSid) {
    }

    public void setListener(AdViewListener listener) {
    }

    public void destroy() {
    }
}
