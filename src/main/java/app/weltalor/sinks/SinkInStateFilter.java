package app.weltalor.sinks;

import android.content.Intent;

import java.util.function.Predicate;

/**
 * Passes managers for which hasSinkInState(state) holds; other objects fail the cast.
 */
public final class SinkInStateFilter implements Predicate {
    public final SinkState state;

    public SinkInStateFilter(SinkState state) {
        this.state = state;
    }

    @Override public final boolean test(Object manager) {
        Intent intent = SinkManager.queryIntent;
        return ((SinkManagerBase) manager).hasSinkInState(this.state);
    }
}
