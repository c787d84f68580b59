/*
 * Callback for a service that has gone away, receiving its ServiceInfo.
 */
package app.remote;

public interface ServiceLostListener {
    void onServiceRemoved(ServiceInfo service);
}
