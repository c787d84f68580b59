package k;

import h2.d1_2;

public final class b_2 extends d1_2 {

    // Lazily created shared instance (double-checked locking)
    public static b_2 x() {

        // Unlocked read. This relies on b being volatile.
        if(b != null)
            return b;

        synchronized (b_2.class) {
            return b = (b != null) ? b : new b_2();
        }
    }

    /**
     * Stays null until the first x() call.
     */
    public static volatile b_2 b = null;

    public final d_2 a = new d_2();
}
