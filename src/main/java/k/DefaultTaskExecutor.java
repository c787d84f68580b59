/*
 * Answers whether the caller is on the main Looper's thread by comparing thread identity, and
 * builds a four-thread pool on construction.
 */
package k;

import android.os.Looper;

import h2.d1_2;

import java.util.concurrent.Executors;

public final class DefaultTaskExecutor extends d1_2 {

    public Object a;

    public DefaultTaskExecutor() {
        Executors.newFixedThreadPool(4, new c_2());
    }

    public final boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
