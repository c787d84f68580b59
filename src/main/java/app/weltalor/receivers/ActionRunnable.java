package app.weltalor.receivers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import app.weltalor.WeltaLorApplication;
import app.weltalor.StreamControlBroadcastReceiver;
import app.weltalor.pro.R;
import app.weltalor.proxy.AudioProxy;
import app.weltalor.services.InitializeRSCRecorderIntentService;
import app.weltalor.services.NotificationListenerService;
import app.weltalor.services.NotificationService;
import app.weltalor.services.UPnPService;
import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.SinkManagerBase;
import app.weltalor.sinks.SinkState;
import app.weltalor.util.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Runs one of several jobs chosen by the action code. The default branch handles every code other
 * than 0 to 5.
 */
public final class ActionRunnable implements Runnable {
	
	public final int action;
	
	public ActionRunnable(int action) {
		this.action = action;
	}

	@Override
	public final void run() {
		switch (this.action) {
			case 0:
				// Polls up to 20 times, 500 ms apart, for quick-connect sinks. The last try has no
				// sleep, so it gives up after about 9.5 s.
				for (
					int i = 1;
					i <= 20;
					i++
				) {
					ArrayList<AudioSink> sinks = StreamControlBroadcastReceiver.getQuickConnectSinks();
					if (sinks.isEmpty()) {
						if (i < 20) {
							try {
								Thread.sleep(500L);
							} catch (InterruptedException ex) {
								// An interruption is only logged, and polling goes on with the
								// next attempt.
								CommonUtils.log(
									Log.ERROR,
									"Exception while waiting for sink in notification: " + ex,
									null
								);
							}
						}
					} else {
						for (AudioSink sink : sinks) {
							// Each sink connects on its own; a failure is logged and the remaining
							// sinks are still tried.
							try {
								SinkManager.connectSink(sink);
							} catch (Exception ex) {
								CommonUtils.log(Log.ERROR, "Exception while connecting sink " + sink + " via quick-connect: " + ex, null);
							}
						}
						// Toast needs a Looper on this thread. prepare() throws if one already
						// exists, and loop() blocks, so the return runs only after the looper
						// quits, at twice the long toast's 3.5 s so that its hide still arrives.
						Looper.prepare();
						if (sinks.size() == 1) {
							Toast.makeText(
								WeltaLorApplication.getAppContext(),
								R.string.toast_quickConnect_single,
								Toast.LENGTH_LONG
							).show();
						} else {
							Toast.makeText(
								WeltaLorApplication.getAppContext(),
								R.string.toast_quickConnect_multiple_last_usage,
								Toast.LENGTH_LONG
							).show();
						}
						new Handler(Looper.myLooper()).postDelayed(Looper.myLooper()::quitSafely, 7000L);
						Looper.loop();
						return;
					}
				}
				break;
			case 1:
				WeltaLorApplication.getAppContext().stopService(
					new Intent(
						WeltaLorApplication.getAppContext(),
						NotificationService.class
					)
				);
				WeltaLorApplication.getAppContext().stopService(
					new Intent(
						WeltaLorApplication.getAppContext(),
						NotificationListenerService.class
					)
				);
				WeltaLorApplication.getAppContext().stopService(
					new Intent(
						WeltaLorApplication.getAppContext(),
						UPnPService.class
					)
				);
				WeltaLorApplication.getAppContext().stopService(
					new Intent(
						WeltaLorApplication.getAppContext(),
						InitializeRSCRecorderIntentService.class
					)
				);
				try {
					// Blocks until the proxy flag file is gone and no sink is connected,
					// connecting or disconnecting. There is no timeout; only an interrupt ends the
					// wait early.
					while (
						AudioProxy.connectedFlagFile.exists() ||
							SinkManager.hasSinkInState(SinkState.CONNECTED) ||
							SinkManager.hasSinkInState(SinkState.CONNECTING) ||
							SinkManager.hasSinkInState(SinkState.DISCONNECTING)
					) {
						Thread.sleep(200L);
					}
				} catch (InterruptedException ignored) {}
				try {
					// Created only after sinks have settled and before the process dies; a failure
					// to create it is ignored.
					StreamControlBroadcastReceiver.shutdownMarkerFile.createNewFile();
				} catch (IOException ignored) {}
				Intent updateQuickTile = new Intent(
					"app.weltalor.BROADCAST_ACTION_UPDATE_QUICK_TILE"
				);
				updateQuickTile.setPackage(WeltaLorApplication.getAppContext(
					).getPackageName());
				// Must go out before killProcess below, since nothing after that call runs.
				WeltaLorApplication.getAppContext().sendBroadcast(
					updateQuickTile
				);
				//noinspection all
				android.os.Process.killProcess(android.os.Process.myPid());
				break;
			case 2:
				SinkManager.autoDisconnectIfInactive();
				break;
			case 3:
				// Only connected sinks get the metadata, and one failing sink does not stop the
				// rest.
				for (SinkManagerBase manager : SinkManager.managers.values()) {
					String title = SinkManager.title;
					String album = SinkManager.album;
					String artist = SinkManager.artist;
					for (AudioSink sink : manager.sinks) {
						try {
							if (sink.getState() == SinkState.CONNECTED) {
								sink.setMeta(title, artist, album);
							}
						} catch (Exception ex) {
							CommonUtils.log(Log.ERROR, "Failed to set meta-informations on sink " + sink + ": " + ex, null);
						}
					}
				}
				break;
			case 4:
				for (SinkManagerBase manager : SinkManager.managers.values()) {
					for (AudioSink sink : manager.sinks) {
						if (sink.getState() == SinkState.CONNECTED) {
							// No try here, so an exception from one sink skips every sink after
							// it.
							int volume = sink.getVolume();
							// Raises by volume_steps (default 5), e.g. 40 becomes 45. The sum is
							// passed on unclamped.
							sink.setVolume(volume + WeltaLorApplication.preferences.getInt(
								"volume_steps",
								5
							));
						}
					}
				}
				break;
			case 5:
				for (SinkManagerBase manager : SinkManager.managers.values()) {
					for (AudioSink sink : manager.sinks) {
						if (sink.getState() == SinkState.CONNECTED) {
							int volume = sink.getVolume();
							// Lowers by volume_steps, e.g. 40 becomes 35, also unclamped.
							sink.setVolume(volume - WeltaLorApplication.preferences.getInt(
								"volume_steps",
								5
							));
						}
					}
				}
				break;
			default:
				for (SinkManagerBase manager : SinkManager.managers.values()) {
					byte[] artwork = SinkManager.artwork;
					// With no artwork, the default drawable is encoded as PNG. This is redone for
					// every manager.
					if (artwork == null) {
						Bitmap bitmap = BitmapFactory.decodeResource(
							WeltaLorApplication.getAppContext().getResources(),
							R.drawable.ic_default_artwork
						);
						ByteArrayOutputStream output = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
						artwork = output.toByteArray();
					}
					for (AudioSink sink : manager.sinks) {
						try {
							if (sink.getState() == SinkState.CONNECTED) {
								sink.setArtwork(artwork);
							}
						} catch (Exception ex) {
							CommonUtils.log(Log.ERROR, "Failed to set artwork on sink " + sink + "!", ex);
						}
					}
				}
		}
	}

}
