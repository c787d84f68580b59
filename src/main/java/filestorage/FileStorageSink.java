/*
 * Records audio into a new MP3 document inside the storage tree chosen in RecorderSettings.
 * connect() builds a time-stamped file name, creates the document through DocumentsContract and
 * opens an output stream, which getOutputStream() hands to callers; disconnect() closes that
 * stream. Progress is reported only through setState: CONNECTING, then CONNECTED or ERROR, and
 * DISCONNECTING, then DISCONNECTED. The sink declares no support for muting, volume or individual
 * delay, and its mute, volume, metadata and artwork commands do nothing.
 */
package filestorage;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Log;
import android.widget.Toast;

import app.weltalor.WeltaLorApplication;
import app.weltalor.pro.R;
import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.SinkManagerBase;
import app.weltalor.sinks.SinkState;
import app.weltalor.sinks.filestorage.FileStorageSinkManager;
import app.weltalor.util.CommonUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import recorder.RecorderSettings;

public final class FileStorageSink extends AudioSink {

    /**
     * Stamps have second resolution, so two connects within the same second ask for the same file
     * name.
     */
    private static final SimpleDateFormat DATE_TIME_FORMATTER = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    public static final String SINK_PREFIX = "FileStorage";

    /**
     * Null until a connect succeeds; getOutputStream returns whatever is held here.
     */
    private OutputStream fileOutputStream;

    public FileStorageSink() {
        super(SINK_PREFIX);

        setName(WeltaLorApplication.getAppContext().getString(R.string.sink_name_filestorage));
    }

    public void connect() {
        setState(SinkState.CONNECTING);

        final String timeStamp = DATE_TIME_FORMATTER.format(new Date());

        Uri treeUri = null;
        try {
            // With no tree chosen, nothing is created and the sink goes straight to ERROR.
            treeUri = RecorderSettings.getStorageLocation();

            if (treeUri == null) {
                CommonUtils.log(Log.ERROR, "No storage location set", null);
                setState(SinkState.ERROR);
                return;
            }

            final Context context = WeltaLorApplication.getAppContext();

            // createDocument needs a parent document URI, so the tree URI is turned into the URI
            // of the tree's root directory.
            Uri docDirUri =
                        DocumentsContract.buildDocumentUriUsingTree(treeUri,
                                DocumentsContract.getTreeDocumentId(treeUri));

             final String path = "WeltaLor-" + timeStamp + ".mp3";
             Uri newFileUri = null;
             // Any failure here is swallowed and leaves newFileUri null, so it is handled like a
             // refused write by the else branch below.
             try {
                newFileUri = DocumentsContract.createDocument(context.getContentResolver(), docDirUri, "audio/mpeg", path);
             } catch (final Exception ignored) {
                // ignored
             }

            if (newFileUri != null) {
                // If opening throws an IOException, CONNECTED is never set and the outer catch
                // moves the sink to ERROR.
                fileOutputStream = WeltaLorApplication.getAppContext().getContentResolver().openOutputStream(newFileUri);
                setState(SinkState.CONNECTED);

            } else {
                // Clearing the location below makes later connects stop early at the null check
                // until a new tree is chosen.
                CommonUtils.log(Log.ERROR, "No write-access to storage location" + treeUri, null);

                // Clear the stored location
                RecorderSettings.setStorageLocation(true, null);
                // Toast needs a Looper, so it is shown from the main one and this thread goes on.
                new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(WeltaLorApplication.getAppContext(), R.string.toast_permission_write_external_storage_denied, Toast.LENGTH_LONG).show());

                setState(SinkState.ERROR);
            }
        } catch (final IOException e) {
            CommonUtils.log(Log.ERROR, "Failed to write to file due to Exception!", e);
            setState(SinkState.ERROR);
        }
    }

    public void disconnect() {
        setState(SinkState.DISCONNECTING);

        // A failed or never-run connect leaves no stream to close, and close errors are ignored,
        // so the sink always ends DISCONNECTED.
        if (fileOutputStream != null) {
            try {
                fileOutputStream.close();
            } catch (final IOException ignored) {
                // ignored
            }
        }

        setState(SinkState.DISCONNECTED);
    }

    @Override
    public boolean supportsIndividualDelay() {
        return false;
    }

    public OutputStream getOutputStream() {
        return fileOutputStream;
    }

    @Override
    public boolean supportsMuting() {
        return false;
    }

    @Override
    public boolean supportsVolumeControl() {
        return false;
    }

    @Override
    public void sendMuteCommand(final boolean shouldBeMuted) {

    }

    @Override
    public void sendVolumeCommand(final int newVolumeValue) {

    }

    @Override
    public void setMeta(final String title, final String artist, final String album) {
    }

    @Override
    public void setArtwork(final byte[] imageData) {
    }

    @Override
    public Class<? extends SinkManagerBase> getSinkManagerClass() {
        // Names the manager class that handles this kind of sink.
        return FileStorageSinkManager.class;
    }

    @Override
    public String getSinkPrefix() {
        return SINK_PREFIX;
    }

}
