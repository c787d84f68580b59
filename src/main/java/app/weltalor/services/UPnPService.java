package app.weltalor.services;

import org.jupnp.registry.RegistryListener;

import app.notification.binder.UpnpConfiguration;
import app.notification.binder.StartedUpnpService;

import upnp.UpnpHostService;
import upnp.UpnpService;

public class UPnPService extends UpnpHostService {

    public UPnPService() {
        super();

        // Created in the constructor, so the UPnP service exists before onCreate runs.
        upnpService = new UpnpService(this);
    }

    @Override
    public final void onCreate() {
        UpnpConfiguration builder = new UpnpConfiguration();

        // Use the XmlPull-based SAX2 driver for XML parsing
        System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");

        // The holder is built with an empty entry array, so it carries no service entries.
        stateHolder = new StartedUpnpService(builder, new RegistryListener[]{
        });
    }
}
