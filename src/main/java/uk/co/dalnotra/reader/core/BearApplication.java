package uk.co.dalnotra.reader.core;

import android.app.Application;

/**
 * The application; keeps the one instance that the app's classes reach their context through.
 */
public class BearApplication extends Application {

    public static BearApplication instance;
    /** True while the work after an app update is still pending. */
    public static boolean afterUpdate;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, so instance stays null until the application is created.
        instance = this;
    }
}
