/*
 * ServiceConnection for two bound services, chosen by serviceType. For type 0, the binder is
 * stored as UpnpDiscovery's shared UPnP service. A restart broadcast is then sent on connect and
 * on disconnect, so discoveries run against the current state. For any other type, an
 * IAMRSCService is obtained and given a content URI for the resample library, with read and write
 * access granted. initiate is then called, and the service is published to ServiceCapture.service
 * only if that succeeds. A disconnect clears whichever static belongs to the type.
 */
package app.weltalor.connection;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import app.weltalor.WeltaLorApplication;
import app.weltalor.amrscservice.IAMRSCService;
import app.weltalor.amrscservice.IAMRSCServiceProxy;
import app.weltalor.util.CommonUtils;
import app.weltalor.capture.ServiceCapture;

import java.io.File;

public final class ServiceConnector implements android.content.ServiceConnection {

    public final int serviceType;
    public ServiceConnector(int serviceType /* 0 = UPnP-service, otherwise the AMRSC-service */) {
        this.serviceType = serviceType;
    }

    /**
     * setPackage limits delivery to this app's own receivers. The four boolean extras mark which
     * protocol discoveries should restart.
     */
    public static void sendRestartBroadcast() {
        final Intent broadCastIntent = new Intent("app.weltalor.BROADCAST_ACTION_RESTART_DISCOVERY");
        broadCastIntent.putExtra("Dlna", true);
        broadCastIntent.putExtra("Roku", true);
        broadCastIntent.putExtra("Sonos", true);
        broadCastIntent.putExtra("Heos", true);
        broadCastIntent.setPackage(WeltaLorApplication.getAppContext().getPackageName());
        WeltaLorApplication.getAppContext().sendBroadcast(broadCastIntent);
    }

    @Override
    public void onServiceConnected(ComponentName cmp, IBinder binder) {

        switch (serviceType) {
            case 0:
                // The cast needs a binder that is itself the UpnpService object, as a local
                // in-process binding gives; any other binder fails with ClassCastException.
                UpnpDiscovery.upnpService = (org.jupnp.UpnpService) binder;
                CommonUtils.log(Log.DEBUG, "Connected to UPnP-service!", null);
                // UpnpDiscovery.doStart does nothing while upnpService is null, so discoveries
                // must be rerun now that the service is set.
                sendRestartBroadcast();
                break;
            default:
                CommonUtils.log(Log.DEBUG, "Service connected!", null);
                final IAMRSCService service;
                // Use the local interface if present, otherwise wrap the binder in a proxy
                if (binder == null) {
                    service = null;
                } else {
                    final IInterface localInterface = binder.queryLocalInterface("app.weltalor.amrscservice.IAMRSCService");
                    // A local interface is used directly when the service lives in this process;
                    // otherwise calls go through a proxy that holds the remote binder.
                    if (localInterface != null && localInterface instanceof IAMRSCService) {
                        service = (IAMRSCService) localInterface;
                    } else {
                        final IAMRSCServiceProxy proxy = new IAMRSCServiceProxy();
                        service = proxy;
                        proxy.remote = binder;
                    }
                }
                try {
                    CommonUtils.log(Log.DEBUG, "Initiating service..", null);
                    // The library is taken from this app's native library directory and handed to
                    // the service as a content URI rather than as a file path.
                    final File rsFile = new File(WeltaLorApplication.getAppContext().getApplicationInfo().nativeLibraryDir, "libresample.so");
                    // The FileProvider authority is the package name. getUriForFile throws
                    // IllegalArgumentException when the file lies outside the provider's
                    // configured paths, which the catch below handles.
                    final Uri rsUri = androidx.core.content.FileProvider.getUriForFile(WeltaLorApplication.getAppContext(), WeltaLorApplication.getAppContext().getPackageName(), rsFile);
                    // Read and write access on the URI is granted to the app.weltalor.amrscservice
                    // package only.
                    WeltaLorApplication.getAppContext().grantUriPermission("app.weltalor.amrscservice", rsUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    service.initiate(rsUri);
                    CommonUtils.log(Log.DEBUG, "Service initiated!", null);
                } catch (final RemoteException | IllegalArgumentException ex) {
                    CommonUtils.log(Log.ERROR, "Got exception while initiating service!", ex);
                    // On failure the capture service is left null, so nothing uses a service that
                    // was never initiated.
                    ServiceCapture.service = null;
                    return;
                }

                ServiceCapture.service = service;
                break;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName cmp) {

        // The same serviceType dispatch as on connect, so each connector clears only the static it
        // set.
        switch (serviceType) {
            case 0:
                UpnpDiscovery.upnpService = null;
                CommonUtils.log(Log.DEBUG, "Disonnected from UPnP-service!", null);
                sendRestartBroadcast();
                break;
            default:
                ServiceCapture.service = null;
                CommonUtils.log(Log.DEBUG, "Service disconnected!", null);
        }
    }
}
