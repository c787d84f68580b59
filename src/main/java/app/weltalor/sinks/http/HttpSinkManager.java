/*
 * Drives the HTTP sinks. Connecting and disconnecting are handed to HttpSink. Which audio is
 * needed comes from the formats of the live client streams in each connected sink's
 * activeConnections, not from the sink state alone. sendAudio fans each frame out to every client
 * stream whose format accepts that kind of frame.
 */
package app.weltalor.sinks.http;

import android.util.Log;

import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.SinkManagerBase;
import app.weltalor.sinks.SinkState;
import app.weltalor.sinks.StreamFormat;
import app.weltalor.util.CommonUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class HttpSinkManager extends SinkManagerBase {
    @Override
    public final void discoverSinks() {
    }

    @Override
    public final void connectSink(AudioSink sink) {
        ((HttpSink) sink).connect();
    }

    @Override
    public final void disconnectSink(AudioSink sink, boolean closing) {
        ((HttpSink) sink).disconnect();
    }

    @Override
    public final boolean needsMp3Audio() {
        // Returns true as soon as one connected sink has an MP3 client. A connected sink without
        // clients asks for no MP3 at all.
        for (final HttpSink sink : (CopyOnWriteArrayList<HttpSink>) (CopyOnWriteArrayList) sinks) {
            if (sink.getState() == SinkState.CONNECTED) {
                if (sink.activeConnections.containsValue(StreamFormat.MP3))
                    return true;
            }
        }

        return false;
    }

    @Override
    public final boolean needsRawAudio() {
        // Raw audio is needed only when some connected sink has a WAV or LPCM client, since both
        // are fed from non-MP3 frames.
        for (final HttpSink sink : (CopyOnWriteArrayList<HttpSink>) (CopyOnWriteArrayList) sinks) {
            if (sink.getState() == SinkState.CONNECTED && (sink.activeConnections.containsValue(StreamFormat.WAV)
                    || sink.activeConnections.containsValue(StreamFormat.LPCM)))
                return true;
        }

        return false;
    }

    @Override
    public final void sendAudio(byte[] audioFrame, int len, boolean isAlac, boolean isMp3) {
        // ALAC packets are for AirPlay only.
        if (isAlac) return; // ignore this

        // The swapped copy for LPCM clients is built lazily, at most once per call, and shared by
        // every LPCM client across all sinks. It stays null when no LPCM client gets this frame.
        byte[] lpcmAudioFrame = null;
        for (final HttpSink sink : (CopyOnWriteArrayList<HttpSink>) (CopyOnWriteArrayList) sinks) {
            if (sink.getState() == SinkState.CONNECTED) {
                for (Map.Entry<OutputStream, StreamFormat> connectedClient : sink.activeConnections.entrySet()) {
                    try {
                        final StreamFormat streamFormat = connectedClient.getValue();
                        // The format decides which frames a client gets. MP3 clients receive only
                        // MP3 frames. WAV and LPCM clients receive only the raw audio, and LPCM
                        // gets the swapped copy.
                        if (streamFormat == StreamFormat.LPCM && !isMp3) {
                            if (lpcmAudioFrame == null) {
                                lpcmAudioFrame = new byte[len];
                                CommonUtils.swapBytePairs(len, audioFrame, lpcmAudioFrame);
                            }
                            connectedClient.getKey().write(lpcmAudioFrame, 0, len);
                        } else if (streamFormat == StreamFormat.MP3 && isMp3) {
                            connectedClient.getKey().write(audioFrame, 0, len);
                        } else if (streamFormat == StreamFormat.WAV && !isMp3) {
                            connectedClient.getKey().write(audioFrame, 0, len);
                        }
                    } catch (IOException e) {
                        // A failed write is only logged. The client stays in the map, and the loop
                        // goes on with the next client.
                        CommonUtils.log(Log.ERROR, "Failed to write to HTTP-client", e);
                    }
                }
            }
        }
    }
}
