// Stand-in for Cling's AndroidUpnpServiceImpl (Cling's Android module; jUPnP has none): an Android
// Service that hosts a jUPnP UpnpService (upnpService) and hands out its binder (binder).
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.registry.Registry;
import org.jupnp.transport.Router;

public abstract class AndroidUpnpServiceImpl extends Service {

    protected Binder binder;

    protected org.jupnp.UpnpService upnpService;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if (upnpService != null) {
            upnpService.shutdown();
        }
        super.onDestroy();
    }

    // Stand-in for Cling's AndroidUpnpServiceImpl.Binder (Cling's Android module; jUPnP has none): the
    // binder AndroidUpnpServiceImpl hands out, answering for the jUPnP service the host runs.
    public static class Binder extends android.os.Binder implements org.jupnp.UpnpService {

        private final AndroidUpnpServiceImpl host;

        public Binder(AndroidUpnpServiceImpl host) {
            this.host = host;
        }

        @Override
        public UpnpServiceConfiguration getConfiguration() {
            return host.upnpService.getConfiguration();
        }

        @Override
        public ControlPoint getControlPoint() {
            return host.upnpService.getControlPoint();
        }

        @Override
        public ProtocolFactory getProtocolFactory() {
            return host.upnpService.getProtocolFactory();
        }

        @Override
        public Registry getRegistry() {
            return host.upnpService.getRegistry();
        }

        @Override
        public Router getRouter() {
            return host.upnpService.getRouter();
        }

        @Override
        public void shutdown() {
            host.upnpService.shutdown();
        }

        @Override
        public void startup() {
            host.upnpService.startup();
        }
    }
}
