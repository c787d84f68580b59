/*
 * Turns metadata-update broadcasts into sink metadata while the audio source is not 1 and some
 * sink manager matches SinkStateFilter(0x00000003). Any other action in that state asks the
 * notification listener service to rebind and binds to it; when the condition fails, the receiver
 * unbinds. Artwork comes from a temp file in the cache dir, or is downloaded by an ArtworkLoader
 * on a new thread that calls back into postMetadata. postMetadata drops repeats by comparing with
 * the last title and artwork, then debounces: it cancels pending dispatches and posts one
 * DispatchRunnable 200 ms later, so only the last of a quick burst reaches the sinks.
 */
package app.weltalor.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.os.Handler;
import android.util.Log;

import app.weltalor.WeltaLorApplication;
import app.weltalor.pro.R;
import app.weltalor.services.NotificationListenerService;
import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.SinkStateFilter;
import app.weltalor.util.CommonUtils;

import app.notification.binder.NotificationListenerInterface;

import recorder.RecorderSettings;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Objects;

public final class MetadataReceiver extends BroadcastReceiver {
    /**
     * Static and shared with NotificationServiceConnection, which sets it on connect and clears it
     * on disconnect; null while no service is connected.
     */
    public static NotificationListenerInterface notificationService;
    public String lastTitle, lastArtworkUri = null;
    public byte[] artworkBytes;
    public NotificationServiceConnection serviceConnection;
    /**
     * A Handler built without a looper argument uses the looper of the thread that creates the
     * receiver, so delayed dispatches run on that thread.
     */
    public final Handler handler = new Handler();

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (RecorderSettings.getAudioSource() != 1 && SinkManager.managers.values().stream().anyMatch(new SinkStateFilter(0x00000003))) {
            if ("app.weltalor.services.BROADCAST_ACTION_UPDATE_META_DATA".equals(intent.getAction())) {
                String artist = intent.getExtras().getString(MediaMetadata.METADATA_KEY_ARTIST);
                String title = intent.getExtras().getString(MediaMetadata.METADATA_KEY_TITLE);
                String album = intent.getExtras().getString(MediaMetadata.METADATA_KEY_ALBUM);
                byte[] bytes = null;
                String artworkFile = intent.getExtras().getString("app.weltalor.metadata.ALBUM_ART_TEMP_FILE");
                if (artworkFile != null) {
                    try {
                        File file = new File(WeltaLorApplication.getAppContext().getCacheDir(), artworkFile);
                        // A missing file makes FileInputStream throw, which the catch below logs,
                        // leaving bytes null so the metadata goes out without file artwork.
                        byte[] buffer = new byte[(int) file.length()];
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
                        try {
                            // readFully fills the whole buffer or throws EOFException when the
                            // file is shorter than its reported length.
                            new DataInputStream(bufferedInputStream).readFully(buffer);
                        } catch (Throwable th) {
                            try {
                                bufferedInputStream.close();
                            } catch (Throwable th2) {
                                th.addSuppressed(th2);
                            }
                            throw th;
                        }
                        // once read, the artwork is kept even if closing or deleting fails
                        bytes = buffer;
                        bufferedInputStream.close();
                        // The temp file is deleted only after a full read; on failure it stays in
                        // the cache dir.
                        file.delete();
                    } catch (Exception e) {
                        CommonUtils.log(6, "Failed to read artwork due to Exception", e);
                    }
                }
                // Posts at once when file artwork was read, when the extras have no art URI key,
                // or when no manager matches filter 0x00000004; only otherwise is a download
                // started. Example: URI present, no temp file and one manager matching 0x00000004
                // leads to an ArtworkLoader thread.
                if (bytes != null || !intent.getExtras().containsKey(MediaMetadata.METADATA_KEY_ALBUM_ART_URI) || SinkManager.managers.values().stream().noneMatch(new SinkStateFilter(0x00000004))) {
                    postMetadata(artist, title, album, bytes);
                } else {
                    new Thread(new ArtworkLoader(this, intent, artist, title, album)).start();
                }
            } else {
                CommonUtils.log(Log.DEBUG, "Request rebind of NotificationListenerService!", null);
                ComponentName componentName = NotificationListenerService.componentName;
                android.service.notification.NotificationListenerService.requestRebind(componentName);
                // Binds once per receiver until the inactive branch below clears
                // serviceConnection.
                if (serviceConnection == null) {
                    serviceConnection = new NotificationServiceConnection();
                    Intent intent2 = new Intent("app.weltalor.services.BROADCAST_ACTION_BIND_NOTIFICATION_LISTENER_SERVICE");
                    intent2.setComponent(componentName);
                    WeltaLorApplication.getAppContext().bindService(intent2, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                NotificationListenerInterface service = notificationService;
                if (service != null) {
                    try {
                        // Failures are ignored so that an unreachable service does not abort the
                        // broadcast.
                        service.registerListener();
                    } catch (Exception ignored) {
                    }
                }
            }
        } else {
            if (serviceConnection != null) {
                NotificationListenerInterface service = notificationService;
                if (service != null) {
                    try {
                        service.requestUnbind();
                    } catch (Exception ignored) {
                    }
                }
                // Unbinding happens only when a connection was made; serviceConnection is then
                // reset so the next active broadcast binds again.
                WeltaLorApplication.getAppContext().unbindService(serviceConnection);
            }
            serviceConnection = null;
        }
    }

    public final void postMetadata(final String artist, final String title, final String album, byte[] artworkBytes) {
        // A title equal to the app's default streaming title is dropped entirely, artwork
        // included.
        if (!Objects.equals(WeltaLorApplication.getAppContext().getString(R.string.default_streaming_title), title)) {
            // Repeat check: a null or unchanged title is skipped unless new artwork differs from
            // the stored bytes. Example: same title with new bytes is posted; same title with null
            // bytes is not. A null title with new bytes is posted and sets lastTitle to null.
            if (title == null || title.equals(lastTitle)) {
                if (artworkBytes == null) {
                    CommonUtils.log(Log.DEBUG, "Meta didn't change!", null);
                    return;
                }
                if (Arrays.equals(artworkBytes, this.artworkBytes)) {
                    CommonUtils.log(Log.DEBUG, "Meta didn't change!", null);
                    return;
                }
            }
            lastTitle = title;
            this.artworkBytes = artworkBytes;
            // Removing every pending callback and message keeps only this latest update, which
            // runs 200 ms later unless another call replaces it.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new DispatchRunnable(artist, album, title, artworkBytes, 0), 200);
        }
    }
}
