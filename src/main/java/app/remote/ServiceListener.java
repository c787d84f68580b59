/*
 * Callback for a service that has been found, receiving its ServiceInfo.
 */
package app.remote;

public interface ServiceListener {
    void onServiceAdded(ServiceInfo service);
}
