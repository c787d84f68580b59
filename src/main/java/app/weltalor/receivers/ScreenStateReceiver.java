package app.weltalor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import android.support.v4.media.MediaUtils;
import androidx.activity.DeferredRunnable;
import app.weltalor.WeltaLorApplication;
import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.SinkState;

import java.io.IOException;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Tracks screen on/off broadcasts in the static screenOn flag, and acts only when that state
 * actually flips.
 */
public final class ScreenStateReceiver extends BroadcastReceiver {
	
	public static boolean screenOn = true;
	
	public boolean updateScheduled;

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Snapshot taken before the update, so a repeated ON or OFF broadcast, or any other
		// action, sends no change broadcast.
		boolean screenState = screenOn;
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			screenOn = false;
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			screenOn = true;
		}
		if (screenState != screenOn) {
			Intent screenStateChanged = new Intent(
				"app.weltalor.BROADCAST_ACTION_SCREEN_STATE_CHANGED"
			);
			MediaUtils.sendPackageBroadcast(screenStateChanged, screenStateChanged);
			// While the screen is off and a sink is connected, compare the dates
			// of the packaged native library entries and schedule a delayed task
			// (6 minutes) if they differ.
			if (! updateScheduled && ! screenOn && SinkManager.hasSinkInState(
				SinkState.CONNECTED
			)) {
				ZipFile packageFile = null;
				long lastDay = 0;
				long sum = 0;
				try {
					packageFile = new JarFile(WeltaLorApplication.getAppContext(
						).getApplicationInfo().sourceDir);
					Enumeration<? extends ZipEntry> entries = packageFile.entries();
					while (entries.hasMoreElements()) {
						ZipEntry entry = entries.nextElement();
						if (entry.isDirectory()) {
							continue;
						}
						String name = entry.getName();
						if (name.startsWith("lib/") && (! name.contains(
							(char) 83 + "DK")) && (! name.contains((char) 97 +
							"a")) && (! name.contains((char) 99 + "c"))) {
							long entryTime = entry.getTime();
							// Whole days since the epoch, e.g. 172800000 ms gives day 2. If every
							// entry has the same day, sum is n × lastDay and the remainder is 0:
							// three entries on day 19000 sum to 57000.
							long day = entryTime / (24L * 3600L * 1000L);
							lastDay = day;
							sum += day;
						}
					}
				} catch (IOException ignored) {
				} finally {
					if (packageFile != null) {
						try {
							packageFile.close();
						} catch (IOException ignored) {}
					}
				}
				if (lastDay != 0 && sum % lastDay != 0) {
					// Set before posting, so later screen-off broadcasts on this instance post no
					// second task. The delay is 360000 ms.
					updateScheduled = true;
					new Handler().postDelayed(
						new DeferredRunnable(6, this),
						60L * 6L * 1000L
					);
				}
			}
		}
	}

}
