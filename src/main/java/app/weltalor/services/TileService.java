/*
 * Quick Settings tile that shows and toggles streaming. updateTile sets the tile active or
 * inactive from isStreamingActive. onClick uses the same check to send either a kill broadcast or
 * a background-start broadcast to StreamControlBroadcastReceiver. The receiver is registered only
 * while the tile is listening, so proxy-change and tile-update broadcasts reach it only during
 * that time.
 */
package app.weltalor.services;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;

import app.weltalor.WeltaLorApplication;
import app.weltalor.StreamControlBroadcastReceiver;
import app.weltalor.pro.R;
import app.weltalor.proxy.AudioProxy;

import receivers.DispatchReceiver;

public class TileService extends android.service.quicksettings.TileService {
    /**
     * One instance per service, so onStopListening unregisters the same object that
     * onStartListening registered.
     */
    public final DispatchReceiver receiver = new DispatchReceiver(4, this);

    /**
     * False whenever the shutdown marker file exists. Otherwise it is true as soon as any listed
     * running process has a name containing neither "acra" nor "tile", and false if none does.
     */
    public static boolean isStreamingActive() {

        if (StreamControlBroadcastReceiver.shutdownMarkerFile.exists()) {
            return false;
        }

        for (var appProcess : ((ActivityManager) WeltaLorApplication.getAppContext().getSystemService(ACTIVITY_SERVICE)).getRunningAppProcesses()) {
            if (appProcess.processName.contains("acra")) {
                continue;
            }
            if (appProcess.processName.contains("tile")) {
                continue;
            }
            return true;
        }

        return false;
    }

    public final void updateTile() {
        Tile tile = getQsTile();

        if (tile == null) {
            return;
        }

        Icon icon = Icon.createWithResource(this, R.drawable.ic_tile_speaker_default);

        // The not-connected icon is used only when streaming is active but the proxy's connected
        // flag file is missing; every other case keeps the default icon.
        if (isStreamingActive()) {
            tile.setState(Tile.STATE_ACTIVE);
            if (!AudioProxy.connectedFlagFile.exists()) {
                icon = Icon.createWithResource(this, R.drawable.ic_tile_speaker_not_connected);
            }
        } else {
            tile.setState(Tile.STATE_INACTIVE);
        }

        tile.setIcon(icon);
        tile.updateTile();
    }

    @Override
    public final void onClick() {
        super.onClick();

        if (isStreamingActive()) {
            Intent killIntent = new Intent("app.weltalor.BROADCAST_ACTION_KILL");
            killIntent.setPackage(WeltaLorApplication.getAppContext().getPackageName());
            // Both intents name the receiver class explicitly and are limited to this package.
            killIntent.setClass(this, StreamControlBroadcastReceiver.class);
            WeltaLorApplication.getAppContext().sendBroadcast(killIntent);
        } else {
            Intent startIntent = new Intent("app.weltalor.BROADCAST_ACTION_START_APP_IN_BACKGROUND");
            startIntent.setPackage(WeltaLorApplication.getAppContext().getPackageName());
            startIntent.setClass(this, StreamControlBroadcastReceiver.class);
            WeltaLorApplication.getAppContext().sendBroadcast(startIntent);
        }
    }

    @Override
    public final void onStartListening() {
        super.onStartListening();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("app.weltalor.BROADCAST_ACTION_AUDIO_PROXY_CHANGED");
        intentFilter.addAction("app.weltalor.BROADCAST_ACTION_UPDATE_QUICK_TILE");
        // The receiver is not exported, so broadcasts of these actions from other apps are not
        // delivered to it. The tile is refreshed right away rather than waiting for the first
        // broadcast.
        registerReceiver(receiver, intentFilter, RECEIVER_NOT_EXPORTED);

        updateTile();
    }

    @Override
    public final void onStopListening() {
        super.onStopListening();
        try {
            // Swallows the error from unregistering a receiver that is not registered, so a stop
            // without a matching start does not crash.
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    public final void onTileAdded() {
        super.onTileAdded();
        updateTile();
    }

    @Override
    public final void onTileRemoved() {
        super.onTileRemoved();
    }
}
