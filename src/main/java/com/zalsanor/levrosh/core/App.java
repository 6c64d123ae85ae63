/*
 * Initializes the shared ImageLoader singleton with its default configuration at process start,
 * before any activity calls loadImage.
 */
package com.zalsanor.levrosh.core;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
