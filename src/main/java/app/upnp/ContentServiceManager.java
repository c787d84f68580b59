/*
 * Chooses how a content-related service instance is built from a kind code: 0 builds a
 * ContentDirectoryService directly, and any other value lets the base manager build it from the
 * class given.
 */
package app.upnp;

import app.weltalor.discovery.server.ContentDirectoryService;


import org.jupnp.model.Command;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.LocalService;

public final class ContentServiceManager extends DefaultServiceManager 
{
    public final int kind;

    public ContentServiceManager(LocalService service, Class serviceClass, int kind) 
    {
        super(service, serviceClass);
        this.kind = kind;
    }

    @Override
    public final Object createServiceInstance() throws Exception
    {
        switch(kind) 
        {
            case 0:
                return new ContentDirectoryService();
            case 1:
                // Kinds other than 0 rely on the serviceClass passed to the constructor.
                return super.createServiceInstance();
            default:
                return super.createServiceInstance();
        }
    }

    @Override
    public final void execute(Command command) throws Exception 
    {
        // Both branches delegate to the base manager, so commands execute the same way for every
        // kind.
        switch(kind) 
        {
            case 1:
                super.execute(command);
                break;
            default:
                super.execute(command);
        }
    }
}
