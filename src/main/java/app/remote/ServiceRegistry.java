/*
 * Holds pending services, an add listener and a lost listener, a TaggedHolder built with 24 and
 * this registry, and a listener list.
 */
package app.remote;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import app.tagged.TaggedHolder;

public final class ServiceRegistry {
    public static ServiceRegistry instance;
    public final ArrayList pending = new ArrayList();
    /**
     * Volatile, so a listener set on one thread is seen by reads on other threads.
     */
    public volatile ServiceListener addListener;
    public volatile ServiceLostListener removeListener;
    public final TaggedHolder handler;
    public final CopyOnWriteArrayList listeners;

    public ServiceRegistry() {
        new ArrayList();
        TaggedHolder handler = new TaggedHolder(24, this);
        this.handler = handler;
        this.listeners = new CopyOnWriteArrayList();
    }

    /**
     * Synchronized, so two calls never work over the pending list at once; afterwards pending is
     * empty.
     */
    public synchronized void clear() {
        Iterator iterator = this.pending.iterator();

        while(iterator.hasNext()) {
            BaseService service = (BaseService)iterator.next();
        }

        this.pending.clear();
    }
}
