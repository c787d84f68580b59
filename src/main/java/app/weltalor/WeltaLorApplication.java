package app.weltalor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;

import app.weltalor.receivers.LicenseCheckReceiver;
import app.weltalor.receivers.MetadataReceiver;
import app.weltalor.receivers.NetworkStateReceiver;
import app.weltalor.receivers.ScreenStateReceiver;
import app.weltalor.services.NotificationService;
import app.weltalor.support.WeltaLorLogHandler;

import java.util.logging.Logger;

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

    /**
     * The context and the settings are set before any component is created, because receivers
     * declared in the manifest read them in their static initialisers.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        appContext = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(base);
        prefs = preferences;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // receivers that no other code registers
        IntentFilter metadataFilter = new IntentFilter("app.weltalor.services.BROADCAST_ACTION_UPDATE_META_DATA");
        metadataFilter.addAction("app.weltalor.BROADCAST_ACTION_STATE_CHANGED");
        metadataFilter.addAction("app.weltalor.BROADCAST_ACTION_AUDIO_SOURCE_CHANGED");
        registerReceiver(new MetadataReceiver(), metadataFilter, Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(new LicenseCheckReceiver(null), new IntentFilter("app.weltalor.BROADCAST_ACTION_UPDATE_LICENSE_STATUS"), Context.RECEIVER_NOT_EXPORTED);
        // the first licence check
        sendBroadcast(new Intent("app.weltalor.BROADCAST_ACTION_UPDATE_LICENSE_STATUS").setPackage(getPackageName()));
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(new ScreenStateReceiver(), screenFilter);
        IntentFilter networkFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        networkFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        networkFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        networkFilter.addAction("app.weltalor.BROADCAST_ACTION_FORCE_NETWORK_CHECK");
        registerReceiver(new NetworkStateReceiver(), networkFilter, Context.RECEIVER_NOT_EXPORTED);
        // UPnP logs through java.util.logging
        Logger.getLogger("").addHandler(new WeltaLorLogHandler());
    }

    /** Starts the foreground service that keeps the notification and the audio path alive. */
    public static void startNotificationService() {
        appContext.startForegroundService(new Intent(appContext, NotificationService.class));
    }
}
