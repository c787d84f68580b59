/*
 * Provides one iterator class with two behaviours fixed at construction by mode. In mode 0 it maps
 * each element of a MappedIterable's source through that iterable's converter, and current holds
 * the iterable itself. In mode 1 it walks an iterator of WeakReference objects and yields only
 * referents the garbage collector has not cleared. In that mode, hasNext looks ahead into current
 * and next consumes it, so a hasNext/next pair never returns null.
 */
package app.weltalor.iter;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import nullness.NullChecks;

public final class FilteringIterator implements Iterator {
    public final Iterator delegate;
    public final int mode;

    public Object current;

    // Mode 1: yields the non-cleared referents of weak references
    public FilteringIterator(final Iterator iterator) {
        this.mode = 1;
        NullChecks.checkParameter(iterator, "iterator");
        this.delegate = iterator;
    }

    // Mode 0: yields the mapped elements of the given iterable
    public FilteringIterator(final MappedIterable mappedIterable) {
        this.mode = 0;
        // In this mode current only gives next access to the converter and is never cleared.
        this.current = mappedIterable;
        this.delegate = mappedIterable.source.iterator();
    }

    @Override
    public boolean hasNext() {
        final int mode = this.mode;
        final Iterator delegate = this.delegate;
        switch (mode) {
            case 0: {
                return delegate.hasNext();
            }

            default: {
                // A referent already held from an earlier hasNext is reused, so repeated hasNext
                // calls do not advance the delegate.
                if (this.current == null) {
                    Object get;
                    do {
                        if (!this.delegate.hasNext()) {
                            return false;
                        }
                        // Keeping the referent in current holds a strong reference to it, so it
                        // cannot be cleared between hasNext and next.
                        get = ((WeakReference) this.delegate.next()).get();
                    } while (get == null);
                    this.current = get;
                }
                return true;
            }
        }
    }

    @Override
    public Object next() {
        final int mode = this.mode;
        final Iterator delegate = this.delegate;
        switch (mode) {
            case 0: {
                return ((MappedIterable)this.current).converter.map(delegate.next());
            }

            default: {
                Object current;
                // Takes any value already held from hasNext and clears current so the next hasNext
                // looks ahead again. With nothing held, it pulls references until one still has a
                // referent.
                for (current = this.current, this.current = null; current == null; current = ((WeakReference)delegate.next()).get()) {}
                return current;
            }
        }
    }

    @Override public void remove() {
        switch (this.mode) {
            case 0: {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
            default: {
                this.delegate.remove();
            }
        }
    }
}
