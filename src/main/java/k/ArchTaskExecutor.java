package k;

import h2.d1_2;

public final class ArchTaskExecutor extends d1_2 {

    // Lazily created shared instance (double-checked locking)
    public static ArchTaskExecutor getInstance() {

        // Unlocked read. This relies on instance being volatile.
        if(instance != null)
            return instance;

        synchronized (ArchTaskExecutor.class) {
            return instance = (instance != null) ? instance : new ArchTaskExecutor();
        }
    }

    /**
     * Stays null until the first getInstance() call.
     */
    public static volatile ArchTaskExecutor instance = null;

    public final DefaultTaskExecutor delegate = new DefaultTaskExecutor();
}
