/*
 * Predicate that keeps a SinkManagerBase whose hasSinkInState reports a sink in the given state;
 * any other object fails the cast.
 */
package app.weltalor.sinks;

import java.util.function.Predicate;

public final class SinkInStateFilter implements Predicate {
    public final SinkState state;

    public SinkInStateFilter(SinkState state) {
        this.state = state;
    }

    @Override public final boolean test(Object manager) {
        return ((SinkManagerBase) manager).hasSinkInState(this.state);
    }
}
