// Stand-in for the licensing library's device limiter handed to each validation (not served): it
// keeps the limit it was built with; the refusing licence server never gets as far as asking it.
package retry;

public final class RetryPolicy {
    public final int limit;

    public RetryPolicy(int limit) {
        this.limit = limit;
    }
}
