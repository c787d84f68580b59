/*
 * Runnable that reports a stored exception to owner.callback as an ErrorInfo with code -1 and name
 * error. Every kind value takes the same path, and a null exception makes fromException throw.
 */
package app.remote;

public final class ErrorNotifier implements Runnable {
    public final int kind;
    public final ResultHandler owner;
    public final Exception error;

    public ErrorNotifier(ResultHandler owner, Exception error, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.error = error;
    }

    public void run() {
        switch(this.kind) {
            case 0:
                this.owner.callback.onError(ErrorInfo.fromException(this.error));
                return;
            default:
                this.owner.callback.onError(ErrorInfo.fromException(this.error));
        }
    }
}
