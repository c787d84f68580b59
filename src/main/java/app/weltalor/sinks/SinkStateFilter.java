package app.weltalor.sinks;

import java.util.function.Predicate;

/**
 * Predicate over SinkManagerBase instances; anything else fails the cast. Kinds 0 to 2 ask
 * whether the manager needs raw, ALAC or MP3 audio. Kind 3 needs a connected sink with metadata
 * support, and any other kind needs a connected sink with artwork support.
 */
public final class SinkStateFilter implements Predicate {
    public final int kind;

    public SinkStateFilter(int kind) {
        this.kind = kind;
    }

    @Override public final boolean test(Object manager) {
        boolean found = false;
        switch (kind) {
            case 0:
                return ((SinkManagerBase) manager).needsRawAudio();
            case 1:
                return ((SinkManagerBase) manager).needsAlacAudio();
            case 2:
                return ((SinkManagerBase) manager).needsMp3Audio();
            case 3:
                for (AudioSink sink : ((SinkManagerBase) manager).sinks) {
                    if (sink.getState() == SinkState.CONNECTED && sink.isSupportsMetaData()) {
                        found = true;
                        break;
                    }
                }
                return found;
            default:
                for (AudioSink sink : ((SinkManagerBase) manager).sinks) {
                    if (sink.getState() == SinkState.CONNECTED && sink.isSupportsArtwork()) {
                        found = true;
                        break;
                    }
                }
                return found;
        }
    }
}
