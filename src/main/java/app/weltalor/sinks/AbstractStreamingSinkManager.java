/*
 * Sink manager for sinks that take a byte stream. Connect and disconnect are delegated to the sink
 * itself, and the two format queries report which audio the connected sinks need. sendAudio writes
 * each packet to every connected sink's output stream in the format that sink expects. Every loop
 * treats the inherited sinks list as a CopyOnWriteArrayList, whose iterator walks a snapshot, so
 * sinks added or removed mid-loop do not disturb it.
 */
package app.weltalor.sinks;

import android.util.Log;

import app.weltalor.util.CommonUtils;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractStreamingSinkManager<T extends AbstractSink> extends SinkManagerBase {
    @Override
    public final void connectSink(AudioSink sink) {
        ((AbstractSink) sink).connect();
    }

    @Override
    public final void disconnectSink(AudioSink sink, boolean askUser) {
        ((AbstractSink) sink).disconnect(askUser);
    }

    @Override
    public final void discoverSinks() {
    }

    @Override
    public final boolean needsMp3Audio() {
        for (AbstractSink sink : (CopyOnWriteArrayList<AbstractSink>) (CopyOnWriteArrayList) sinks) {
            // True as soon as one connected sink wants MP3; sinks in any other state are ignored.
            if (sink.getState() == SinkState.CONNECTED && sink.audioFormat == StreamFormat.MP3) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final boolean needsRawAudio() {
        for (AbstractSink sink : (CopyOnWriteArrayList<AbstractSink>) (CopyOnWriteArrayList) sinks) {
            // Any format other than MP3, such as LPCM or WAV, counts as raw.
            if (sink.getState() == SinkState.CONNECTED && sink.audioFormat != StreamFormat.MP3) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final void sendAudio(byte[] buffer, int bytesRead, boolean isAlac, boolean isMp3) {
        // ALAC packets are for AirPlay only.
        if (isAlac) {
            return;
        }

        // Built lazily, at most once per packet, and shared by every LPCM sink. The swap is
        // skipped entirely for MP3 packets or when no LPCM sink is connected.
        byte[] swappedBuffer = null;

        for (AbstractSink sink : (CopyOnWriteArrayList<AbstractSink>) (CopyOnWriteArrayList) sinks) {
            try {
                if (sink.getState() == SinkState.CONNECTED) {
                    if (sink.getOutputStream() != null) {
                        // LPCM sinks get the raw audio with its byte pairs swapped; MP3 and WAV
                        // sinks get the data unchanged.
                        if (sink.audioFormat == StreamFormat.LPCM && !isMp3) {
                            if (swappedBuffer == null) {
                                swappedBuffer = new byte[bytesRead];
                                CommonUtils.swapBytePairs(bytesRead, buffer, swappedBuffer);
                            }
                            sink.sendBufferIfRequired();
                            sink.getOutputStream().write(swappedBuffer, 0, bytesRead);
                        } else if ((sink.audioFormat == StreamFormat.MP3 && isMp3) ||
                                (sink.audioFormat == StreamFormat.WAV && !isMp3)) {
                            // Reached only for an MP3 sink with an MP3 packet or a WAV sink with a
                            // raw packet. Any other combination, such as an LPCM sink with MP3
                            // data, writes nothing.
                            sink.sendBufferIfRequired();
                            sink.getOutputStream().write(buffer, 0, bytesRead);
                        }
                    } else {
                        CommonUtils.log(Log.ERROR, "Sink is connected but has no socket: " + sink, null);
                    }
                }
            } catch (IOException e) {
                // A write failure is logged only while the sink still reports CONNECTED, so
                // failures from a sink that has already left that state stay silent. Either way
                // the loop moves on to the next sink.
                if (sink.getState() == SinkState.CONNECTED) {
                    CommonUtils.log(Log.ERROR, "Problem with sink " + sink + "!", e);
                }
            } catch (Exception e) {
                // Any other exception is logged whatever the sink's state, and the remaining sinks
                // still get the packet.
                CommonUtils.log(Log.ERROR, "Catched exception with sink " + sink + "!", e);
            }
        }
    }
}
