/*
 * Keeps the running Application in a static field for code that has no Context. When the process
 * starts, it also sets up the shared image loader with its default configuration.
 */
package com.garsavik.beilehu;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MyApplication extends Application {
    private static MyApplication instance;

    public static MyApplication instance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
