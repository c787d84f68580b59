/*
 * Writes MP3 audio to file-storage sinks. Connecting and disconnecting are handed to the sink
 * itself, and no discovery takes place. sendAudio drops every frame that is not MP3. It writes
 * each MP3 frame to the output stream of each connected sink, and logs any error per sink so that
 * the remaining sinks still get the frame.
 */
package app.weltalor.sinks.filestorage;

import android.util.Log;

import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.SinkManagerBase;
import app.weltalor.sinks.SinkState;
import app.weltalor.util.CommonUtils;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

import filestorage.FileStorageSink;

public class FileStorageSinkManager extends SinkManagerBase {
    /**
     * Does nothing, so sinks of this kind are never found by scanning.
     */
    @Override
    public final void discoverSinks() {
    }

    @Override
    public final void connectSink(AudioSink sink) {
        ((FileStorageSink) sink).connect();
    }

    @Override
    public final void disconnectSink(AudioSink sink, final boolean closing) {
        ((FileStorageSink) sink).disconnect();
    }

    @Override
    public final boolean needsMp3Audio() {
        // Every connected sink of this manager writes MP3.
        return hasSinkInState(SinkState.CONNECTED);
    }

    @Override
    public final void sendAudio(byte[] audioFrame, int len, boolean isAlac, boolean isMp3) {
        if (!isMp3) return; // only MP3 audio is written

        // The cast through the raw type lets the shared list be iterated as FileStorageSink.
        // Iterating a CopyOnWriteArrayList walks a snapshot, so sinks added or removed during this
        // pass do not disturb it.
        for (final FileStorageSink sink : (CopyOnWriteArrayList<FileStorageSink>) (CopyOnWriteArrayList) sinks) {
            try {
                if (sink.getState() == SinkState.CONNECTED) {
                    if (sink.getOutputStream() != null) {
                        sink.getOutputStream().write(audioFrame, 0, len);
                    } else {
                        CommonUtils.log(Log.ERROR, "Sink is connected but has no socket: " + sink, null);
                    }
                }
            } catch (IOException e) {
                // A write that fails after the sink has left CONNECTED, for example while it is
                // disconnecting, is not logged.
                if (sink.getState() == SinkState.CONNECTED)
                    CommonUtils.log(Log.ERROR, "Problem with sink " + sink + "!", e);
            } catch (Exception ex) {
                CommonUtils.log(Log.ERROR, "Catched exception with sink " + sink + "!", ex);
            }
        }
    }
}
