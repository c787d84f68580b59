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
    public final boolean isPairingSupported() {
        // True as soon as one connected sink streams MP3.
        for (AbstractSink sink : (CopyOnWriteArrayList<AbstractSink>) (CopyOnWriteArrayList) sinks) {
            if (sink.getState() == SinkState.CONNECTED && sink.audioFormat == StreamFormat.MP3) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final boolean isGroupable() {
        // True as soon as one connected sink streams a format other than MP3.
        for (AbstractSink sink : (CopyOnWriteArrayList<AbstractSink>) (CopyOnWriteArrayList) sinks) {
            if (sink.getState() == SinkState.CONNECTED && sink.audioFormat != StreamFormat.MP3) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final void sendAudio(byte[] buffer, int bytesRead, boolean formatChanged, boolean isByteswapped) {
        // Packets flagged with a format change are dropped for every sink.
        if (formatChanged) {
            return;
        }

        // Swapped once on first need and then shared by all LPCM sinks of this call.
        byte[] swappedBuffer = null;

        // Iterating the CopyOnWriteArrayList walks a snapshot, so sinks added or removed meanwhile
        // cause no ConcurrentModificationException.
        for (AbstractSink sink : (CopyOnWriteArrayList<AbstractSink>) (CopyOnWriteArrayList) sinks) {
            try {
                if (sink.getState() == SinkState.CONNECTED) {
                    if (sink.getOutputStream() != null) {
                        // LPCM sinks get byte-pair-swapped data unless the input is already
                        // swapped.
                        if (sink.audioFormat == StreamFormat.LPCM && !isByteswapped) {
                            if (swappedBuffer == null) {
                                swappedBuffer = new byte[bytesRead];
                                CommonUtils.swapBytePairs(bytesRead, buffer, swappedBuffer);
                            }
                            sink.sendBufferIfRequired();
                            sink.getOutputStream().write(swappedBuffer, 0, bytesRead);
                        } else if ((sink.audioFormat == StreamFormat.MP3 && isByteswapped) ||
                                (sink.audioFormat == StreamFormat.WAV && !isByteswapped)) {
                            sink.sendBufferIfRequired();
                            sink.getOutputStream().write(buffer, 0, bytesRead);
                        }
                    } else {
                        CommonUtils.log(Log.ERROR, "Sink is connected but has no socket: " + sink, null);
                    }
                }
            } catch (IOException e) {
                // Write errors are logged only while the sink still reports CONNECTED.
                if (sink.getState() == SinkState.CONNECTED) {
                    CommonUtils.log(Log.ERROR, "Problem with sink " + sink + "!", e);
                }
            } catch (Exception e) {
                CommonUtils.log(Log.ERROR, "Catched exception with sink " + sink + "!", e);
            }
        }
    }
}
