/*
 * Exposes one existing iterator as an IteratorSource. Every iterator() call returns that same
 * instance, so its elements can be walked only once.
 */
package app.weltalor.iter;

import java.util.Iterator;

public final class IteratorWrapper implements IteratorSource {

    public final Iterator iterator;

    public IteratorWrapper(final Iterator iterator) {
        this.iterator = iterator;
    }

    @Override
    public Iterator iterator() {
        return this.iterator;
    }
}
