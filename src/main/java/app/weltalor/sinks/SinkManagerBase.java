/*
 * Base for sink managers: it owns a copy-on-write list of known sinks and leaves connecting,
 * disconnecting, discovery and audio delivery to subclasses, which report through the needs
 * methods which encodings they want (all false by default).
 */
package app.weltalor.sinks;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class SinkManagerBase {

    public final CopyOnWriteArrayList<AudioSink> sinks = new CopyOnWriteArrayList<>();

    public abstract void connectSink(AudioSink connectedSink);

    public abstract void disconnectSink(AudioSink connectedSink, boolean stopMedia);

    public final AudioSink getOrAddSink(AudioSink potentialNewSink) {
        // Return the known equal sink, adding the given one first if missing
        synchronized (sinks) {
            // Membership uses AudioSink.equals, so two objects with the same id resolve to the one
            // stored first; holding the lock keeps check, add and lookup together against other
            // callers of this method.
            if (!sinks.contains(potentialNewSink)) {
                sinks.add(potentialNewSink);
            }

            int sinkIndex = sinks.indexOf(potentialNewSink);
            return sinks.get(sinkIndex);
        }
    }

    public boolean hasSinkInState(final SinkState find) {
        for (AudioSink sink : sinks) {
            if (sink.getState() == find) {
                return true;
            }
        }

        return false;
    }

    public CopyOnWriteArrayList<AudioSink> getSinks() {
        return sinks;
    }

    public abstract void discoverSinks();

    public boolean needsRawAudio() {
        return false;
    }

    public boolean needsMp3Audio() {
        return false;
    }

    public boolean needsAlacAudio() {
        return false;
    }

    public abstract void sendAudio(byte[] data, int length, boolean isAlac, boolean isMp3);
}
