package app.weltalor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app on a device without the root companion, as most are: binding its service fails (the
 * host would otherwise hand a null binder). CompanionCaptureTest runs the plain app and plays the
 * companion itself.
 */
public class TestWeltaLorApplication extends WeltaLorApplication {
    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("app.weltalor.amrscservice.IAMRSCService");
        super.onCreate();
    }
}
