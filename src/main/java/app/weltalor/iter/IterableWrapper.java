package app.weltalor.iter;

import java.util.Iterator;

import generators.GeneratorSource;

public final class IterableWrapper implements Iterable {
    public final IteratorSource source;

    /**
     * Adapts a GeneratorSource into an Iterable by handing each iterator() request to that source.
     */
    public IterableWrapper(final GeneratorSource source) {
        this.source = source;
    }

    @Override
    public Iterator iterator() {
        return this.source.iterator();
    }
}
