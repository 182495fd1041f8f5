/*
 * Stores the running Application in a static field during onCreate; getInstance returns null until
 * onCreate has run.
 */
package telverio.com.telverio.application;

import android.app.Application;

/**
 * The app's Application (named in the manifest). It gives code without a context, such as the
 * BLE models and the chart builders, the application context.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
