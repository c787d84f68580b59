// Stand-in for Cling's AndroidUpnpServiceImpl (Cling's Android module; jUPnP has none): an Android
// Service that hosts a jUPnP UpnpService (stateHolder) and hands out its binder (upnpService).
package upnp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class UpnpHostService extends Service {

    protected UpnpService upnpService;

    protected org.jupnp.UpnpService stateHolder;

    @Override
    public IBinder onBind(Intent intent) {
        return upnpService;
    }

    @Override
    public void onDestroy() {
        if (stateHolder != null) {
            stateHolder.shutdown();
        }
        super.onDestroy();
    }
}
