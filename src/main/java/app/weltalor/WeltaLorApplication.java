package app.weltalor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;

import app.weltalor.services.NotificationService;

/**
 * The application. It keeps the context and the default settings store that the rest of the
 * code reads statically, and does the start-up work that no other class does.
 */
public class WeltaLorApplication extends Application {

    private static Context appContext;

    /** The default settings store. */
    public static SharedPreferences preferences;
    /** The same store under the name some callers use. */
    public static SharedPreferences prefs;

    public static boolean debuggable;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        prefs = preferences;
        debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // receivers that no other code registers
    }

    /** Starts the foreground service that keeps the notification and the audio path alive. */
    public static void startNotificationService() {
        appContext.startForegroundService(new Intent(appContext, NotificationService.class));
    }
}
