/*
 * Provides a lazy mapped view of an IteratorSource. Each iterator() call builds a fresh mode-0
 * FilteringIterator, which applies converter to each source element only when next is called.
 */
package app.weltalor.iter;

import java.util.Iterator;

import functions.ItemMapper;

import lambdas.ElementMapper;

public final class MappedIterable implements IteratorSource {
    public final IteratorSource source;
    public final ItemMapper converter;

    public MappedIterable(final IteratorSource source, final ElementMapper converter) {
        this.source = source;
        this.converter = converter;
    }

    @Override
    public Iterator iterator() {
        return new FilteringIterator(this);
    }
}
