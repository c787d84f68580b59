/*
 * Result callback for player calls, receiving either an untyped success value or an ErrorInfo.
 */
package app.remote;

public interface PlayerCallback {
    void onSuccess(Object result);

    void onError(ErrorInfo error);
}
