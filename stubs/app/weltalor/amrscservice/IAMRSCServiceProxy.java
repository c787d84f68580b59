// Stand-in for the AIDL client proxy of the root companion service app.weltalor.amrscservice (not
// served): marshals initiate(Uri) over the companion's binder.
package app.weltalor.amrscservice;

import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public class IAMRSCServiceProxy implements IAMRSCService {
    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public void initiate(Uri resampler) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            if (resampler != null) {
                data.writeInt(1);
                resampler.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            remote.transact(IAMRSCServiceStub.transactionCode, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
