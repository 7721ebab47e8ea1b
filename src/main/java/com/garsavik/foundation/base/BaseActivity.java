/*
 * Base for screens: subclasses supply the layout id and two setup steps that onCreate calls.
 */
package com.garsavik.foundation.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Sets the content view, then runs beforeInitView and initView in that order.
 */
public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first, so both setup steps can already look up views.
        setContentView(getContentView());
        beforeInitView();
        initView();
    }

    protected abstract int getContentView();

    protected abstract void beforeInitView();

    protected abstract void initView();

    protected boolean hasStatuBarColor() {
        return true;
    }

    /**
     * Lets callers assign the found view to any View subtype without a cast. A wrong type fails
     * with ClassCastException at the assignment.
     */
    protected <T extends View> T getViewById(int id) {
        return findViewById(id);
    }
}
