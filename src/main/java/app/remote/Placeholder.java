package app.remote;

/**
 * Holds no state, and the constructor does nothing.
 */
public final class Placeholder {
    public Placeholder() {
    }

    // Has no working body: every call throws a NullPointerException.
    public String describe() {
        throw null;
    }
}
