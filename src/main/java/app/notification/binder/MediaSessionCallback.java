/*
 * Watches one media controller and turns its track changes into broadcasts that only this app
 * receives. New metadata is copied into an intent. Any album art is saved as a PNG in the cache
 * directory, and the intent carries only that file's name. Playback state changes are passed back
 * to the owning service to refresh. Only these two callbacks do any work; the others are empty.
 */
package app.notification.binder;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;

import app.weltalor.WeltaLorApplication;
import app.weltalor.services.NotificationListenerService;
import app.weltalor.util.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public final class MediaSessionCallback extends MediaController.Callback {
	public final NotificationListenerService service;

	public MediaSessionCallback(NotificationListenerService service) {
        this.service = service;
	}

	@Override
	public final void onAudioInfoChanged(MediaController.PlaybackInfo info) {
	}

	@Override
	public final void onExtrasChanged(Bundle b) {
	}

	@Override
	public final void onMetadataChanged(MediaMetadata metadata) {
        // Null metadata sends no broadcast at all.
        if (metadata != null) {
            CommonUtils.log(3, "Got new metadata!", null);
            
            final Intent intent = new Intent("app.weltalor.services.BROADCAST_ACTION_UPDATE_META_DATA");
            // setPackage limits delivery to receivers inside this app.
            intent.setPackage(WeltaLorApplication.getAppContext().getPackageName());
            // getString returns null for an absent key, so any of these three extras may be null.
            intent.putExtra(MediaMetadata.METADATA_KEY_ARTIST, metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
            intent.putExtra(MediaMetadata.METADATA_KEY_TITLE, metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
            intent.putExtra(MediaMetadata.METADATA_KEY_ALBUM, metadata.getString(MediaMetadata.METADATA_KEY_ALBUM));
            
            if (metadata.containsKey(MediaMetadata.METADATA_KEY_ALBUM_ART)) {
                Bitmap artwork = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
                // A recycled bitmap can no longer be compressed, so it is skipped along with a
                // missing one.
                if (artwork != null && !artwork.isRecycled()) {
                    // If compressing or writing fails, the exception is swallowed and the
                    // broadcast still goes out, just without the art file name.
                    try {
						CommonUtils.log(3, "Compressing artwork!", null);
						
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value 100 does not change the output.
                        artwork.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] bytes = stream.toByteArray();
                        
                        // A null suffix gives the default ".tmp". Only the bare name is sent, so a
                        // reader must resolve it against this same cache directory.
                        File file = File.createTempFile("artwork", null, WeltaLorApplication.getAppContext().getCacheDir());
                        try (FileOutputStream fs = new FileOutputStream(file)) {
                            fs.write(bytes);
                        }
                        intent.putExtra("app.weltalor.metadata.ALBUM_ART_TEMP_FILE", file.getName());
                    } catch (Exception e) {
                        // Ignored
                    }
                }
            }
            
            // This is independent of the bitmap branch, so both art extras may be present
            // together.
            if (metadata.containsKey(MediaMetadata.METADATA_KEY_ALBUM_ART_URI)) {
                intent.putExtra(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI));
            }
            
            WeltaLorApplication.getAppContext().sendBroadcast(intent);
        }
	}

	@Override
	public final void onPlaybackStateChanged(PlaybackState state) {
        // The new state itself is ignored here; the refresh is left entirely to the service.
        service.refreshPlayingMetadata();
	}

	@Override
	public final void onQueueChanged(List<MediaSession.QueueItem> list) {
	}

	@Override
	public final void onQueueTitleChanged(CharSequence charSequence) {
	}
}
