package fi.misano.k_app;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the classes that have none of their own, and writes uncaught
 * exceptions to the app log.
 */
public class KAppApplication extends Application {

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Static and null until onCreate runs, so getAppContext() must not be called earlier.
        appContext = getApplicationContext();
        // The previous handler is given to the new one; BackgroundTest checks exceptions still
        // reach it.
        Thread.setDefaultUncaughtExceptionHandler(
                new CustomExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
    }
}
