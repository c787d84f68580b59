// Stand-in for the AIDL stub of the root companion service app.weltalor.amrscservice (not
// served): only the transaction code its clients use.
package app.weltalor.amrscservice;

import android.os.IBinder;

public abstract class IAMRSCServiceStub {
    /** initiate(Uri) */
    public static final int transactionCode = IBinder.FIRST_CALL_TRANSACTION;
}
