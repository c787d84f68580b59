package app.weltalor.sinks;

import java.util.function.Predicate;

/**
 * Predicate over SinkManagerBase instances; anything else fails the cast. Kinds 0 to 2 query
 * manager capabilities. Kind 3 needs a connected sink with metadata support, and any other kind
 * needs a connected sink with artwork support.
 */
public final class SinkStateFilter implements Predicate {
    public final int kind;

    public SinkStateFilter(int kind) {
        this.kind = kind;
    }

    @Override public final boolean test(Object manager) {
        SinkState connected = SinkState.CONNECTED;
        int kind = this.kind;
        boolean z = false;
        switch (kind) {
            case 0:
                return ((SinkManagerBase) manager).isGroupable();
            case 1:
                return ((SinkManagerBase) manager).isSearchable();
            case 2:
                return ((SinkManagerBase) manager).isPairingSupported();
            case 3:
                for (AudioSink sink : ((SinkManagerBase) manager).sinks) {
                    if (sink.getState() == connected && sink.isSupportsMetaData()) {
                        z = true;
                        break;
                    }
                }
                return z;
            default:
                for (AudioSink sink : ((SinkManagerBase) manager).sinks) {
                    if (sink.getState() == connected && sink.isSupportsArtwork()) {
                        z = true;
                        break;
                    }
                }
                return z;
        }
    }
}
