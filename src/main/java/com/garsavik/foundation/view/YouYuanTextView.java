/*
 * A StrokedTextView that applies the bundled font asset fonts/shaoer.ttf as its typeface in each
 * of its three constructors, right after the superclass constructor runs.
 */
package com.garsavik.foundation.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class YouYuanTextView extends StrokedTextView {
    public YouYuanTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // A new Typeface is read from assets for every instance, and a missing or unreadable font
        // file makes createFromAsset throw.
        super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/shaoer.ttf"));
    }

    public YouYuanTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/shaoer.ttf"));
    }

    public YouYuanTextView(Context context) {
        super(context);
        super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/shaoer.ttf"));
    }
}
