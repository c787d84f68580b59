// Stand-in for the licensing library's device limiter handed to each validation (not served): it
// is built with a limit but keeps none; the refusing licence server never gets as far as asking it.
package retry;

public final class RetryPolicy {
    public RetryPolicy(int limit) {
    }
}
