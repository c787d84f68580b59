/*
 * Supplies the connection manager service with a fixed list of protocol infos.
 */
package app.upnp;

import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.LocalService;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.model.ProtocolInfos;

public final class ConnectionManagerServiceManager extends DefaultServiceManager
{
    public final ProtocolInfos protocolInfos;
    
    public ConnectionManagerServiceManager(LocalService check, ProtocolInfos protocolInfos)
    {
        // No service class is passed because createServiceInstance builds the instance itself.
        super(check, null);

        this.protocolInfos = protocolInfos;
    }

    @Override
    public final Object createServiceInstance() 
    {
        // The protocol infos become the source list; the sink list is null.
        return new ConnectionManagerService(protocolInfos, null);
    }
}
