/*
 * Holds the streaming state that the whole process shares: one worker thread, a wake lock and a
 * Wi-Fi lock. It also declares native entry points that send raw samples and ALAC, MP3 or raw
 * encoded data. Loading the class loads the native libraries and registers the state receiver, so
 * both happen the first time any member is used. stopStreaming tears the session down in one
 * synchronized step.
 */
package app.weltalor.proxy;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

import app.weltalor.WeltaLorApplication;
import app.weltalor.util.CommonUtils;

import java.io.File;

import receivers.ProxyStateReceiver;

import app.weltalor.capture.MicrophoneCapture;
import app.weltalor.capture.ServiceCapture;
import app.weltalor.capture.PlaybackCapture;

public abstract class AudioProxy {
    public static final File connectedFlagFile = new File(WeltaLorApplication.getAppContext().getCacheDir(), "isConnected");
    public static final ProxyStateReceiver stateReceiver = new ProxyStateReceiver();

    public static Thread worker;
    public static PowerManager.WakeLock wakeLock;
    public static WifiManager.WifiLock wifiLock;

    public static native boolean h(String address, String volume);
    public static native void transfer(byte[] samples);
    public static native int transferAlac(boolean audioQuality);
    public static native int transferMp3(boolean audioQuality);
    public static native int transferRaw(boolean audioQuality);

    /**
     * Does nothing unless a worker is set, so captures are stopped and locks released only for a
     * session started through the worker field. Because the method is synchronized, two concurrent
     * calls cannot both pass the null check.
     */
    public static synchronized void stopStreaming() {
        if (worker != null) {
            worker.interrupt();
            ServiceCapture.stopCapture();
            MicrophoneCapture.stopCapture();
            PlaybackCapture.stopCapture();
            worker = null;
            // The isHeld checks keep release from running on a lock that is not currently held.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        }
    }

    static {
        // A load failure is logged and swallowed, so the class still initializes; calls to the
        // native methods would then throw UnsatisfiedLinkError.
        try {
            System.loadLibrary("mp3lame");
            System.loadLibrary("audioproxy");
        } catch (Throwable error) {
            CommonUtils.log(Log.ERROR, "Cannot load library!", error);
            CommonUtils.logException(error);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("app.weltalor.BROADCAST_ACTION_STATE_CHANGED");
        intentFilter.addAction("app.weltalor.BROADCAST_ACTION_START_NATIVE_RECORDING");
        // RECEIVER_NOT_EXPORTED lets only broadcasts from this app reach the receiver, such as the
        // state-change broadcast the notification listener sends on connect.
        WeltaLorApplication.getAppContext().registerReceiver(stateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }
}
