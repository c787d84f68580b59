/*
 * Fetches album artwork on a background thread from the URI in a metadata broadcast's extras,
 * re-encodes it as PNG bytes and hands it to the owning MetadataReceiver through postMetadata. It
 * shares lastArtworkUri with that receiver: a URI equal to the last one loaded is not fetched
 * again. The receiver's field is updated only after artwork was posted. Each handled path posts
 * the text metadata once, with null artwork when the download is skipped or fails.
 */
package app.weltalor.receivers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import app.weltalor.util.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Objects;

public final class ArtworkLoader implements Runnable {
    public final MetadataReceiver receiver;
    public final Intent intent;
    public final String artist, title, album;

    public ArtworkLoader(MetadataReceiver receiver, Intent intent, String artist, String title, String album) {
        this.receiver = receiver;
        this.intent = intent;
        this.artist = artist;
        this.title = title;
        this.album = album;
    }

    @Override
    public void run() {
        try {
            String artworkUri = intent.getExtras().getString("android.media.metadata.ALBUM_ART_URI");
            // Objects.equals treats two nulls as equal, so a missing URI matches the initial null
            // lastArtworkUri and is skipped; the text metadata is still posted, so a title change
            // is not lost.
            if (Objects.equals(receiver.lastArtworkUri, artworkUri)) {
                CommonUtils.log(Log.DEBUG, "Not loading artwork again..", null);
                receiver.postMetadata(artist, title, album, null);
                return;
            }
            CommonUtils.log(Log.DEBUG, "Downloading artwork from url..", null);
            Bitmap bitmap;
            // try-with-resources closes the connection stream even when decoding throws;
            // connection and malformed-URL failures go to the outer IOException handler.
            try (InputStream stream = new URL(artworkUri).openStream()) {
                bitmap = BitmapFactory.decodeStream(stream);
            }
            CommonUtils.log(Log.DEBUG, "Downloaded artwork!", null);
            CommonUtils.log(Log.DEBUG, "Got new Artwork, compressing it!", null);
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                receiver.postMetadata(artist, title, album, stream.toByteArray());
            } catch (Exception e) {
                // Data that decodes to no image is posted without artwork, and its URI is not
                // cached as loaded.
                receiver.postMetadata(artist, title, album, null);
                return;
            }
            // Only a successful post records the URI, so a failed decode or download leaves the
            // old value and the same URI is tried again on the next broadcast.
            receiver.lastArtworkUri = artworkUri;
        } catch (IOException e) {
            e.printStackTrace();
            CommonUtils.log(Log.DEBUG, "Failed to download artwork!", e);
            receiver.postMetadata(artist, title, album, null);
        }
    }
}
