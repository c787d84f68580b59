// Stand-in for Cling's AndroidUpnpServiceImpl.Binder (Cling's Android module; jUPnP has none): the
// binder UpnpHostService hands out, answering for the jUPnP service the host runs.
package upnp;

import android.os.Binder;

import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.registry.Registry;
import org.jupnp.transport.Router;

public class UpnpService extends Binder implements org.jupnp.UpnpService {

    private final UpnpHostService host;

    public UpnpService(UpnpHostService host) {
        this.host = host;
    }

    @Override
    public UpnpServiceConfiguration getConfiguration() {
        return host.stateHolder.getConfiguration();
    }

    @Override
    public ControlPoint getControlPoint() {
        return host.stateHolder.getControlPoint();
    }

    @Override
    public ProtocolFactory getProtocolFactory() {
        return host.stateHolder.getProtocolFactory();
    }

    @Override
    public Registry getRegistry() {
        return host.stateHolder.getRegistry();
    }

    @Override
    public Router getRouter() {
        return host.stateHolder.getRouter();
    }

    @Override
    public void shutdown() {
        host.stateHolder.shutdown();
    }

    @Override
    public void startup() {
        host.stateHolder.startup();
    }
}
