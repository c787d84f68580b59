// Stand-in for the AIDL interface of the root companion service app.weltalor.amrscservice (not
// served; the companion is a separate package): the remote-submix capture host.
package app.weltalor.amrscservice;

import android.net.Uri;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAMRSCService extends IInterface {
    String DESCRIPTOR = "app.weltalor.amrscservice.IAMRSCService";

    void initiate(Uri resampler) throws RemoteException;
}
