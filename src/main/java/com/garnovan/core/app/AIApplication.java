package com.garnovan.core.app;

import android.app.Application;

/**
 * The manifest's application; SPUtils and ToastUtil reach the app context through getInstance().
 */
public class AIApplication extends Application {
    private static AIApplication instance;

    public static AIApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
