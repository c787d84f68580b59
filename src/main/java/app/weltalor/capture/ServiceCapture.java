package app.weltalor.capture;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import app.weltalor.WeltaLorApplication;
import app.weltalor.amrscservice.IAMRSCService;
import app.weltalor.connection.ServiceConnector;
import app.weltalor.util.CommonUtils;

import java.io.IOException;

/**
 * System mode: records the device's output through the remote submix, which the root companion
 * service (package app.weltalor.amrscservice) opens up for this app. startCapture blocks for the
 * whole session.
 */
public final class ServiceCapture {

    /** Set by ServiceConnector once the companion is bound and initiated. */
    public static volatile IAMRSCService service;

    static {
        // Binds the companion once per process; without it, system mode is unavailable.
        Intent companionIntent = new Intent("app.weltalor.amrscservice.IAMRSCService").setPackage("app.weltalor.amrscservice");
        try {
            if (!WeltaLorApplication.getAppContext().bindService(companionIntent, new ServiceConnector(1), Context.BIND_AUTO_CREATE)) {
                CommonUtils.log(Log.DEBUG, "Companion service not installed!", null);
            }
        } catch (SecurityException ex) {
            CommonUtils.log(Log.ERROR, "Cannot bind companion service!", ex);
        }
    }

    private ServiceCapture() {
    }

    public static boolean isServiceAvailable() {
        return service != null;
    }

    /** Recording the remote submix needs CAPTURE_AUDIO_OUTPUT, which the companion grants. */
    public static boolean hasRequiredPermissions() {
        return WeltaLorApplication.getAppContext().checkSelfPermission("android.permission.CAPTURE_AUDIO_OUTPUT") == PackageManager.PERMISSION_GRANTED;
    }

    public static void startCapture() throws IOException {
        if (!isServiceAvailable() || !hasRequiredPermissions()) {
            throw new IOException("System-mode is not available!");
        }
        MicrophoneCapture.record(new AudioRecord(MediaRecorder.AudioSource.REMOTE_SUBMIX, MicrophoneCapture.SAMPLE_RATE, MicrophoneCapture.CHANNELS, MicrophoneCapture.ENCODING, MicrophoneCapture.bufferSize()));
    }

    public static void stopCapture() {
        MicrophoneCapture.stopCapture();
    }
}
