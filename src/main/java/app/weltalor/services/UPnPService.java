/*
 * Android service hosting the UPnP stack. The constructor installs a binder, and onCreate sets the
 * SAX driver system property before building the started UPnP service with a configuration and an
 * empty listener array.
 */
package app.weltalor.services;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.jupnp.registry.RegistryListener;

import app.notification.binder.UpnpConfiguration;
import app.notification.binder.StartedUpnpService;

public class UPnPService extends AndroidUpnpServiceImpl {

    public UPnPService() {
        super();

        binder = new AndroidUpnpServiceImpl.Binder(this);
    }

    @Override
    public final void onCreate() {
        UpnpConfiguration builder = new UpnpConfiguration();

        // Use the XmlPull-based SAX2 driver for XML parsing
        System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");

        upnpService = new StartedUpnpService(builder, new RegistryListener[]{
        });
    }
}
