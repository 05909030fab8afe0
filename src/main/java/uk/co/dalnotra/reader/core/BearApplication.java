package uk.co.dalnotra.reader.core;

import android.app.Application;

/**
 * The application; keeps the one instance that the app's classes reach their context through.
 */
public class BearApplication extends Application {

    public static BearApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
