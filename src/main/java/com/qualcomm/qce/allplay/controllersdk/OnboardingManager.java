/*
 * Drives Wi-Fi onboarding of devices whose access points are found by scanning. A broadcast
 * receiver turns matching scan results into onboardees for the player manager, and connect()
 * writes a Wi-Fi configuration for a chosen onboardee and asks the platform to join it. An attempt
 * moves through three fields: target (join requested), connecting (joined, waiting for the device)
 * and connected. Delayed runnables on the player manager's handler act as retries and timeouts
 * between these stages. State changes are posted to that handler and forwarded to the
 * PlayerManager singleton. start() must register the receiver before any events arrive, and stop()
 * tears the receiver and all state down.
 */
package com.qualcomm.qce.allplay.controllersdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The single shared instance lives in sInstance, but the constructor is public, so only callers
 * that use getInstance share it.
 */
class OnboardingManager {
	private static final String TAG = "OnboardingManager";

	/**
	 * Time allowed, in milliseconds as postDelayed uses them, from a successful connect request
	 * until the phone is seen on the onboardee's SSID.
	 */
	private static final long ONBOARD_CONNECT_TIMEOUT = 60000;
	/**
	 * Interval between repeated scans while mScan is set.
	 */
	private static final long WIFI_SCAN_TIMEOUT = 10000;
	/**
	 * How long stage 2 may last before the discovery timeout fires, unless setConnectedOnboardee
	 * or finishOnboarding cancels it first.
	 */
	private static final long DEVICE_DISCOVER_TIMEOUT = 60000;
	/**
	 * Interval between re-enable attempts of the onboardee network while stage 1 is still pending.
	 */
	private static final long ENABLE_NETWORK_TIMEOUT = 15000;
	/**
	 * Used with String.matches, so the whole stripped SSID must be at least one character, then
	 * exactly six hex digits, then the suffix _AJ; for example Speaker_1a2B3c_AJ matches.
	 */
	private static final String _AJ = ".+[\\dA-Fa-f]{6}_AJ$";
	/**
	 * Also used with String.matches, so the whole string must be one or more hex digits.
	 */
	public static final String HEX_PATTERN = "[\\dA-Fa-f]+";


	private Context mContext = null;
	private WifiManager mWifiManager = null;
	private WifiReceiver mWifiReceiver = null;
	private PlayerManager mPlayerManager = null;
	/**
	 * Onboardees keyed by stripped SSID. It is a ConcurrentHashMap, so the receiver can remove
	 * entries while iterating the key set without a ConcurrentModificationException.
	 */
	private Map<String, IOnboardee> mOnboardeesMap = null;

	/**
	 * Stage 1: an onboardee whose network join was requested but not yet observed by the receiver.
	 */
	private IOnboardee mTargetConnectOnboardee;
	/**
	 * Stage 2: an onboardee whose SSID the phone is now on, waiting for the device to be
	 * discovered under mDeviceDiscoverTimeoutRunnable.
	 */
	private IOnboardee mConnectingOnboardee;
	/**
	 * Stage 3, set only through setConnectedOnboardee; all comparisons against these fields use
	 * equals, not identity.
	 */
	private IOnboardee mConnectedOnboardee;

	/**
	 * Unquoted SSID of the joined Wi-Fi network, or null when Wi-Fi is off or not connected; only
	 * WifiReceiver sets it.
	 */
	private String mCurrentSSID = null;
	/**
	 * True between startOnboardingScan and stopOnboardingScan; it gates both the rescan loop and
	 * the adding of new onboardees from scan results.
	 */
	private boolean mScan = false;
	private static OnboardingManager sInstance = null;

	// Device ID associated with the onboardee
	private String mOnboardingDeviceID;


	/**
	 * Network the phone was on when connect() started; reconnectToPreviousNetwork rejoins it and
	 * then clears it.
	 */
	private WifiConfiguration mPreviousWifiConfiguration = null;

	/**
	 * Handler taken from the PlayerManager; every retry, timeout and state callback in this class
	 * runs through it.
	 */
	private Handler mHandler = null;

	/**
	 * SOFT_AP reports progress as a ConnectionState for each onboardee. ONBOARD_AP reports an
	 * OnboardingState with a null device ID and clears mOnboardingDeviceID on failure.
	 */
	public enum ConnectMode {
		CONNECT_SOFT_AP, CONNECT_ONBOARD_AP
	}

	public OnboardingManager(Context context, WifiManager wifiManager,
			PlayerManager playerManager) {
		mTargetConnectOnboardee = null;
		mConnectingOnboardee = null;
		mConnectedOnboardee = null;
		mOnboardingDeviceID = null;
		mContext = context;
		mWifiManager = wifiManager;
		mPlayerManager = playerManager;
		mOnboardeesMap = new ConcurrentHashMap<String, IOnboardee>();
		// The PlayerManager must already have a handler, because every runnable below is posted to
		// it.
		mHandler = mPlayerManager.getHandler();
	}

	/**
	 * Returns null until the three-argument overload has run once.
	 */
	public static OnboardingManager getInstance() {
		return sInstance;
	}

	public static OnboardingManager getInstance(Context context,
			WifiManager wifiManager, PlayerManager playerManager) {
		// Locking on the class makes creation happen once even under concurrent calls; later calls
		// ignore their arguments and return the first instance.
		synchronized (OnboardingManager.class) {
			if (sInstance == null) {
				sInstance = new OnboardingManager(context, wifiManager,
						playerManager);
			}
			return sInstance;
		}
	}

	/**
	 * Compares the unquoted SSID with each saved configuration's SSID after stripping quotes, so
	 * "Home" finds the stored "\"Home\"". It returns the first match, or null on empty input or a
	 * null list.
	 */
	private WifiConfiguration findConfiguration(String ssid) {

		if (ssid == null || ssid.isEmpty()) {
			return null;
		}
		List<WifiConfiguration> configuredNetworks = mWifiManager
				.getConfiguredNetworks();

		if (configuredNetworks == null) {
			return null;
		}
		for (WifiConfiguration config : configuredNetworks) {
			if (ssid.equals(stripSSIDQuotes(config.SSID))) {
				return config;
			}
		}
		return null;
	}

	/**
	 * Returns the pair (valid, isHex), choosing the key type by length alone. Keys of 5, 13, 16 or
	 * 29 characters are taken as ASCII; keys of 10, 26, 32 or 58 are taken as hex and must also
	 * match HEX_PATTERN. For example, "12345678zz" has length 10 but is not hex, so it gives
	 * (false,false); an 8-character key also gives (false,false), through the default case.
	 */
	private Pair<Boolean, Boolean> checkWEP(String password) {
		boolean Hex = false;
		boolean outcome = false;
		int pswdLength = password.length(); // Password Length
		switch (pswdLength) {
		case 5:
			// if length = 5, then only ASCII
			Hex = false;
			outcome = true;
			break;
		case 13:
		case 16:
		case 29:
			// if length = 13, 16 or 29, then only ASCII
			Hex = false;
			outcome = true;
			break;
		case 10:
		case 26:
		case 32:
		case 58:
			// if length = 10, 26, 32 or 58, then only HEX
			Hex = true;
			outcome = true;
			break;
		default:
			Hex = false;
			outcome = false;
			break;
		}

		if (Hex && password.matches(HEX_PATTERN)) {
			return new Pair<Boolean, Boolean>(true, true);
		}
		// A key of hex length that contains non-hex characters is rejected outright rather than
		// retried as ASCII.
		if (Hex) {
			return new Pair<Boolean, Boolean>(false, false);
		}
		return new Pair<Boolean, Boolean>(outcome, Hex);
	}

	/**
	 * For a new onboardee it posts CONNECTED. When clearing, it posts DISCONNECTED or WIFI_OFF for
	 * the old onboardee, depending on the radio. Either way it ends stage 2 and cancels the
	 * discovery timeout before storing the new value.
	 */
	public void setConnectedOnboardee(IOnboardee connectedOnboardee) {
		if (connectedOnboardee != null) {
			connectionStateChanged(connectedOnboardee,
					ConnectionState.CONNECTED);
		} else if (mConnectedOnboardee != null) {
			connectionStateChanged(mConnectedOnboardee, mWifiManager
					.isWifiEnabled() ? ConnectionState.DISCONNECTED
					: ConnectionState.WIFI_OFF);
		}
		mConnectingOnboardee = null;
		mHandler.removeCallbacks(mDeviceDiscoverTimeoutRunnable);
		mConnectedOnboardee = connectedOnboardee;
	}

	public boolean isConnected(IOnboardee onboardee) {
		return (mConnectedOnboardee != null && mConnectedOnboardee
				.equals(onboardee));
	}

	public boolean isInConnection() {
		return (mTargetConnectOnboardee != null
				|| mConnectingOnboardee != null || mConnectedOnboardee != null);
	}

	public boolean isOnboardingInProgress() {
		return mOnboardingDeviceID != null;
	}

	/**
	 * Also counts an active scan, so onboarding is reported as busy even before any connect.
	 */
	public boolean isOnboarding() {
		return isInConnection() || isOnboardingInProgress() || mScan;
	}

	public void setOnboardingDeviceID(String onboardingDeviceID) {
		mOnboardingDeviceID = onboardingDeviceID;
	}

	public String getOnboardingDeviceID() {
		return mOnboardingDeviceID;
	}

	public String getCurrentSSID() {
		return mCurrentSSID;
	}

	/**
	 * Only the onboardee's own isConnected decides whether anything happens. If it does, the phone
	 * leaves the current network and rejoins the one saved by connect(), if any.
	 */
	public Error disconnect(IOnboardee onboardee) {
		if (onboardee.isConnected() == false) {
			return Error.NOT_CONNECTED;
		}

		mWifiManager.disconnect();
		reconnectToPreviousNetwork();
		return Error.NONE;
	}

	public Context getContext() {
		return mContext;
	}

	public WifiManager getWifiManager() {
		return mWifiManager;
	}

	/**
	 * Idempotent until stop() clears the receiver. Scan results and the four network-state actions
	 * all reach WifiReceiver.onReceive.
	 */
	public void start() {
		if (mWifiReceiver == null) {
			mWifiReceiver = new WifiReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			mContext.registerReceiver(mWifiReceiver, filter);
		}
	}

	/**
	 * Starts stage 1 and returns at once; progress is reported asynchronously. It returns NONE
	 * when the onboardee is already connected, targeted or connecting, and CONNECTION_IN_PROGRESS
	 * for a different onboardee during an attempt. It returns INVALID_OBJECT without a usable
	 * SSID, and NETWORK when Wi-Fi is off or the configuration cannot be applied.
	 */
	public Error connect(IOnboardee onboardee, String password) {

		// not valid input.
		if (onboardee == null) {
			return Error.INVALID_OBJECT;
		}

		// No connection attempt in progress.
		if (mTargetConnectOnboardee == null && mConnectingOnboardee == null) {
			// remove previous setup if any
			if (mConnectedOnboardee != null) {
				if (mConnectedOnboardee.equals(onboardee)) {
					connectionStateChanged(onboardee,
							ConnectionState.CONNECTED);
					return Error.NONE;
				} else {
					// Clearing the saved network first keeps disconnect() from rejoining it; the
					// network to return to is captured again further down.
					mPreviousWifiConfiguration = null;
					disconnect(mConnectedOnboardee);
				}
			}

			ScanInfo scanedZone = onboardee.getScanInfo();
			if (scanedZone == null || scanedZone.SSID == null
					|| scanedZone.SSID.isEmpty()) {
				if (onboardee.getConnectMode() == ConnectMode.CONNECT_ONBOARD_AP) {
					onboardingStateChanged(null,
							OnboardingState.CONNECTING_ERROR);
				}
				return Error.INVALID_OBJECT;
			}

			if (mWifiManager.isWifiEnabled() == false) {
				if (onboardee.getConnectMode() == ConnectMode.CONNECT_ONBOARD_AP) {
					onboardingStateChanged(null,
							OnboardingState.CONNECTING_ERROR);
				}
				return Error.NETWORK;
			}

			// Set before connectScanInfo runs, so the retry runnable and the receiver can see the
			// target.
			mTargetConnectOnboardee = onboardee;

			if (mTargetConnectOnboardee.getConnectMode() == ConnectMode.CONNECT_SOFT_AP) {
				connectionStateChanged(mTargetConnectOnboardee,
						ConnectionState.CONNECTING);
			} else {
				onboardingStateChanged(null,
						OnboardingState.CONNECTING_TO_NETWORK);
			}

			mPreviousWifiConfiguration = null;
			// The network ID is looked up only when the receiver has recorded a connection; -1
			// matches no configuration, so nothing is saved.
			int currentNetworkID = (mCurrentSSID != null ? mWifiManager
					.getConnectionInfo().getNetworkId() : -1);
			List<WifiConfiguration> configuredNetworks = mWifiManager
					.getConfiguredNetworks();
			if (configuredNetworks != null) {
				for (WifiConfiguration config : configuredNetworks) {
					if (currentNetworkID >= 0
							&& config.networkId == currentNetworkID) {
						mPreviousWifiConfiguration = config;
						break;
					}
				}
			}

			// On failure the target is cleared and no timeout is scheduled, so the caller may
			// retry immediately.
			if (!connectScanInfo(scanedZone, password)) {
				if (mTargetConnectOnboardee.getConnectMode() == ConnectMode.CONNECT_SOFT_AP) {
					connectionStateChanged(
							mTargetConnectOnboardee,
							(mWifiManager.isWifiEnabled() ? ConnectionState.CONNECTING_ERROR
									: ConnectionState.WIFI_OFF));
				} else {
					onboardingStateChanged(null, (mWifiManager.isWifiEnabled() ? OnboardingState.CONNECTING_ERROR
							: OnboardingState.WIFI_OFF));
					mOnboardingDeviceID = null;
				}
				mTargetConnectOnboardee = null;
				return Error.NETWORK;
			}
			// Success only means the join was requested. The receiver moves the target to stage 2
			// when the SSID matches; otherwise this timeout fires after 60 s.
			mHandler.postDelayed(mConnectOnboardeeTimeoutRunnable,
					ONBOARD_CONNECT_TIMEOUT);
			return Error.NONE;
		} else {
			// Already connecting to this onboardee
			if (mTargetConnectOnboardee != null
					&& mTargetConnectOnboardee.equals(onboardee)) {
				return Error.NONE;
			}

			// Already connecting to this onboardee
			if (mConnectingOnboardee != null
					&& mConnectingOnboardee.equals(onboardee)) {
				return Error.NONE;
			}

			// A different onboardee is refused; in onboard-AP mode the refusal is also reported as
			// an onboarding error.
			if (onboardee.getConnectMode() == ConnectMode.CONNECT_ONBOARD_AP) {
				onboardingStateChanged(null, OnboardingState.CONNECTING_ERROR);
			}
			return Error.CONNECTION_IN_PROGRESS;
		}
	}

	/**
	 * Retry loop for stage 1. Every 15 s, while a target exists and its configuration is still
	 * saved, it enables that network exclusively and asks the platform to reconnect. The loop ends
	 * itself when either condition fails. The receiver, the connect timeout and finishOnboarding
	 * also cancel it.
	 */
	private final Runnable mEnableOnboardeeRunnable = new Runnable() {
		@Override
		public void run() {
			if (mTargetConnectOnboardee != null) {
				ScanInfo zoneInfo = mTargetConnectOnboardee.getScanInfo();
				if (zoneInfo != null) {
					WifiConfiguration wifiConfig = findConfiguration(zoneInfo.SSID);
					if (wifiConfig != null) {
						boolean status = mWifiManager.enableNetwork(
								wifiConfig.networkId, true);
						Log.d(TAG, "[EnableOnboardeeRunnable] enableNetwork networkID="
								+ wifiConfig.networkId
								+ " [true] status="
								+ status);
						status = mWifiManager.reconnect();
						Log.d(TAG, "[EnableOnboardeeRunnable] reconnect networkID="
								+ wifiConfig.networkId + " status=" + status);
						mHandler.postDelayed(mEnableOnboardeeRunnable,
								ENABLE_NETWORK_TIMEOUT);
					}
				}
			}
		}
	};

	/**
	 * Fires 60 s after a successful connect request if the receiver never saw the target SSID.
	 * Soft-AP targets get CONNECTING_TIMEOUT and rejoin the previous network; onboard-AP targets
	 * get an onboarding timeout and lose the device ID.
	 */
	private final Runnable mConnectOnboardeeTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			Log.e(TAG, "[ConnectOnboardeeTimeout]");
			// The pending retry is removed first, so nothing re-enables the onboardee network once
			// the attempt has timed out.
			mHandler.removeCallbacks(mEnableOnboardeeRunnable);
			if (mTargetConnectOnboardee == null) {
				Log.e(TAG, "[ConnectOnboardeeTimeout] null target");
				return;
			}
			if (mTargetConnectOnboardee.getConnectMode() == ConnectMode.CONNECT_SOFT_AP) {
				connectionStateChanged(mTargetConnectOnboardee,
						ConnectionState.CONNECTING_TIMEOUT);
				reconnectToPreviousNetwork();
			} else {
				onboardingStateChanged(null,
						OnboardingState.CONNECTING_TIMEOUT);
				mOnboardingDeviceID = null;
			}
			mTargetConnectOnboardee = null;
		}
	};

	/**
	 * Fires when stage 2 outlasts DEVICE_DISCOVER_TIMEOUT. Soft-AP onboardees report a discovery
	 * timeout and rejoin the previous network; onboard-AP ends through finishOnboarding(true) as a
	 * waiting timeout.
	 */
	private final Runnable mDeviceDiscoverTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			Log.e(TAG, "[DeviceDiscoverTimeout]");
			if (mConnectingOnboardee == null) {
				Log.e(TAG, "[DeviceDiscoverTimeout] null connecting target");
				return;
			}
			if (mConnectingOnboardee.getConnectMode() == ConnectMode.CONNECT_SOFT_AP) {
				connectionStateChanged(mConnectingOnboardee,
						ConnectionState.DISCOVERING_DEVICE_TIMEOUT);
				reconnectToPreviousNetwork();
			} else {
				finishOnboarding(true);
			}
			mConnectingOnboardee = null;
		}
	};

	/**
	 * Builds or updates the saved configuration for the SSID, saves it, joins it and starts the
	 * re-enable loop. It returns false when Wi-Fi is off, the SSID is empty, a WEP key fails
	 * checkWEP, the platform rejects the network, or the configuration cannot be read back. The
	 * password's length is read for WEP and WPA types, so it must be non-null there; open networks
	 * ignore it.
	 */
	public boolean connectScanInfo(ScanInfo scanInfo, String password) {
		if (mWifiManager.isWifiEnabled() == false) {
			return false;
		}
		if (scanInfo == null || scanInfo.SSID == null || scanInfo.SSID.isEmpty()) {
			return false;
		}
		Log.e(TAG, "[connectScanInfo] scanInfo SSID=" + scanInfo.SSID);
		WifiConfiguration wifiConfig = findConfiguration(scanInfo.SSID);
		// Reusing the existing entry for this SSID updates it instead of adding a second one.
		boolean updateConfiguration = (wifiConfig != null);
		if (!updateConfiguration) {
			wifiConfig = new WifiConfiguration();
		}
		// Saved SSIDs are quoted here, and findConfiguration strips the quotes again when
		// comparing.
		wifiConfig.SSID = "\"" + scanInfo.SSID + "\"";
		Pair<Boolean, Boolean> wepPair;
		wifiConfig.hiddenSSID = scanInfo.isHiddenNetwork;
		switch (scanInfo.authType) {
		case OPEN:
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			break;
		case WEP:
			wepPair = checkWEP(password);
			boolean status = wepPair.first;
			if (status == false) {
				Log.e(TAG, "[connectScanInfo] auth type = WEP: password"
						+ " invalid length or charecters");
				return false;
			}
			Log.i(TAG, "[connectScanInfo] [WEP] using "
					+ (wepPair.second ? "HEX" : "ASCII"));
			// ASCII keys are stored quoted and hex keys bare, which is how WifiConfiguration tells
			// the two forms apart.
			if (!wepPair.second) {
				// its ASCII
				wifiConfig.wepKeys[0] = "\"" + password + "\"";
			} else {
				// Its HEX
				wifiConfig.wepKeys[0] = password;
			}
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			wifiConfig.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.OPEN);
			wifiConfig.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.SHARED);
			wifiConfig.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.CCMP);
			wifiConfig.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.TKIP);
			wifiConfig.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.WEP40);
			wifiConfig.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.WEP104);
			wifiConfig.wepTxKeyIndex = 0;
			break;
		case WPA_AUTO:
		case WPA_CCMP:
		case WPA_TKIP:
		case WPA2_AUTO:
		case WPA2_CCMP:
		case WPA2_TKIP:

			// A 64-character all-hex key is stored bare as a raw key. Anything else, such as a
			// 12-character passphrase, is quoted as ASCII.
			if (password.length() == 64 && password.matches("[\\dA-Fa-f]+")) {
				// its HEX
				wifiConfig.preSharedKey = password;
			} else {
				// its ASCII
				wifiConfig.preSharedKey = "\"" + password + "\"";
			}

			wifiConfig.priority = 40;
			wifiConfig.status = WifiConfiguration.Status.ENABLED;

			wifiConfig.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.TKIP);
			wifiConfig.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.CCMP);
			wifiConfig.allowedKeyManagement
					.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			wifiConfig.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.TKIP);
			wifiConfig.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.CCMP);
			wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			break;
		}

		int netId = -1;
		String msg = "add ";

		if (updateConfiguration) {
			netId = mWifiManager.updateNetwork(wifiConfig);
			// On Android M and later, a negative result from updateNetwork falls back to the ID
			// the found configuration already has, so the join still proceeds.
			if (netId < 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				netId = wifiConfig.networkId;
			}
			msg = "update ";
		} else {
			netId = mWifiManager.addNetwork(wifiConfig);
		}
		Log.d(TAG, "[connectScanInfo] " + msg + "network SSID=" + scanInfo.SSID
				+ " networkid=" + netId);

		if (netId < 0) {
			Log.e(TAG, "[connectScanInfo] networkId < 0");
			return false;
		}

		// After saving, the configuration is looked up again to confirm it exists before any join
		// is attempted.
		mWifiManager.saveConfiguration();
		wifiConfig = findConfiguration(scanInfo.SSID);
		if (wifiConfig == null) {
			Log.e(TAG, "[connectScanInfo] null wifi configuration");
			return false;
		} else {
			// Disconnects, enables the network exclusively, waits one second and enables it again;
			// the sleep blocks the calling thread for that second.
			boolean status = mWifiManager.disconnect();
			Log.d(TAG, "[connectScanInfo] lollipop disconnect status=" + status);
			status = mWifiManager.enableNetwork(netId, true);
			Log.d(TAG, "[connectScanInfo] lollipop enableNetwork networkID="
					+ netId + " [true] status=" + status);
			try {
				Thread.sleep(1000);
			} catch (Exception e) {}
			status = mWifiManager.enableNetwork(netId, true);
			Log.d(TAG, "[connectScanInfo] lollipop enableNetwork again networkID="
					+ netId + " [true] status=" + status);
			// Starts the 15 s re-enable loop, which runs until stage 1 ends or the configuration
			// disappears.
			mHandler.postDelayed(mEnableOnboardeeRunnable,
					ENABLE_NETWORK_TIMEOUT);
		}
		return true;
	}

	/**
	 * Scans now and again every 10 s through mScanWifiRunnable; each result set reaches
	 * WifiReceiver.
	 */
	public void startOnboardingScan() {
		mScan = true;
		mWifiManager.startScan();
		mHandler.postDelayed(mScanWifiRunnable, WIFI_SCAN_TIMEOUT);
	}

	/**
	 * Clearing mScan also stops a run already taken off the queue, since the runnable checks the
	 * flag before rescanning.
	 */
	public void stopOnboardingScan() {
		mScan = false;
		mHandler.removeCallbacks(mScanWifiRunnable);
	}

	/**
	 * Removes every discovered onboardee from the player manager, unregisters the receiver and
	 * clears all three stages and the device ID.
	 */
	public void stop() {
		stopOnboardingScan();
		for (IOnboardee onboardee : mOnboardeesMap.values()) {
			mPlayerManager.removeOnboardee(onboardee);
		}
		mOnboardeesMap.clear();
		if (mWifiReceiver != null) {
			try {
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered; ignoring it lets stop() run more than once.
				mContext.unregisterReceiver(mWifiReceiver);
			} catch (IllegalArgumentException iae) {
				;
			}
		}

		mWifiReceiver = null;

		mTargetConnectOnboardee = null;
		mConnectingOnboardee = null;
		mConnectedOnboardee = null;
		mOnboardingDeviceID = null;
	}

	// Ends the onboarding, either after a timeout while waiting for the
	// device or once the device has been onboarded.
	public void finishOnboarding(boolean wifiResultTimeout) {
		// A timeout reports WAITING_TIMEOUT, or WIFI_OFF if the radio is off. Success cancels all
		// three timer runnables and reports ONBOARDED with the stored device ID before that ID is
		// cleared.
		if (wifiResultTimeout) {
			onboardingStateChanged(null,
					(mWifiManager.isWifiEnabled() ? OnboardingState.WAITING_TIMEOUT
							: OnboardingState.WIFI_OFF));
		} else {
			// Remove timeouts and successfully completed
			mHandler.removeCallbacks(mEnableOnboardeeRunnable);
			mHandler.removeCallbacks(mConnectOnboardeeTimeoutRunnable);
			mHandler.removeCallbacks(mDeviceDiscoverTimeoutRunnable);
			onboardingStateChanged(mOnboardingDeviceID,
					OnboardingState.ONBOARDED);
		}
		// Clear the onboarding state
		mConnectingOnboardee = null;
		mOnboardingDeviceID = null;
	}

	/**
	 * Rejoins the saved network by disconnecting, enabling, waiting 500 ms and enabling again. It
	 * always clears the saved configuration afterwards, so a second call does nothing.
	 */
	private void reconnectToPreviousNetwork() {
		Log.d(TAG, "[reconnectToPreviousNetwork]");
		if (mPreviousWifiConfiguration != null) {
			mWifiManager.disconnect();
			Log.e(TAG,
					"[reconnectToPreviousNetwork] ssid="
							+ mPreviousWifiConfiguration.SSID);
			boolean ret = mWifiManager.enableNetwork(
					mPreviousWifiConfiguration.networkId, true);
			Log.e(TAG, "[reconnectToPreviousNetwork] ssid="
					+ mPreviousWifiConfiguration.SSID + " enable status=" + ret);
			try {
				Thread.sleep(500);
			} catch (Exception e) {}
			ret = mWifiManager.enableNetwork(
					mPreviousWifiConfiguration.networkId, true);
			Log.d(TAG, "[reconnectToPreviousNetwork] enableNetwork again networkID="
					+ mPreviousWifiConfiguration.networkId
					+ " [true] status="
					+ ret);
		}
		mPreviousWifiConfiguration = null;
	}

	/*
	 * Helper methods
	 */
	public void connectionStateChanged(IOnboardee onboardee,
			ConnectionState state) {
		// Posting delivers the listener call on the handler's thread rather than inside the
		// caller.
		Runnable runnable = new ConnectionStateRunnable(onboardee, state);
		mHandler.post(runnable);
	}

	public void onboardingStateChanged(String deviceId,
			OnboardingState state) {
		// Same as above for onboarding state; in this class deviceId is non-null only for
		// ONBOARDED.
		Runnable runnable = new OnboardingStateRunnable(deviceId, state);
		mHandler.post(runnable);
	}

	/**
	 * Removes one pair of surrounding quotes, turning "\"Home\"" into "Home". Strings of two
	 * characters or fewer, such as an empty quoted pair, are returned unchanged.
	 */
	private String stripSSIDQuotes(String str) {
		if (str == null || str.length() <= 2 || !str.startsWith("\"")
				|| !str.endsWith("\"")) {
			return str;
		}
		return str.substring(1, str.length() - 1);
	}

	/**
	 * Rescans every 10 s for as long as mScan stays true.
	 */
	private final Runnable mScanWifiRunnable = new Runnable() {
		@Override
		public void run() {
			if (mScan) {
				mWifiManager.startScan();
				mHandler.postDelayed(mScanWifiRunnable, WIFI_SCAN_TIMEOUT);
			}
		}
	};

	/**
	 * Carries one onboarding state change to the PlayerManager singleton, not to the
	 * mPlayerManager field.
	 */
	public class OnboardingStateRunnable implements Runnable {
		private OnboardingState mState;
		private String mID;

		public OnboardingStateRunnable(String deviceId, OnboardingState state) {
			mState = state;
			mID = deviceId;
		}

		@Override
		public void run() {
			Log.e(TAG, "[OnboardingStateRunnable] state=" + mState);
			PlayerManager.getInstance().onboardingStateChanged(mID, mState);
		}
	}

	/**
	 * Ignores a null onboardee; otherwise it logs the SSID and forwards the connection state to
	 * the PlayerManager singleton.
	 */
	public class ConnectionStateRunnable implements Runnable {
		private IOnboardee mOnboardee;
		private ConnectionState mState;

		public ConnectionStateRunnable(IOnboardee zone, ConnectionState state) {
			mOnboardee = zone;
			mState = state;
		}

		@Override
		public void run() {
			if (mOnboardee != null) {
				Log.e(TAG,
						"[ConnectionStateRunnable] SSID="
								+ mOnboardee.getScanInfo().SSID);
				PlayerManager.getInstance().connectionStateChanged(mOnboardee,
						mState);
			}
		}
	}

	/**
	 * Scan results add and drop onboardees. The other four actions refresh mCurrentSSID, move
	 * stage 1 to stage 2 on a match, and start or stop the player manager.
	 */
	public class WifiReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// With Wi-Fi off, a scan-results broadcast also fails the else-if below, so it is
			// ignored entirely.
			if (mWifiManager.isWifiEnabled()
					&& action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				List<ScanResult> scanResultList = null;
				// getScanResults can throw SecurityException when the app lacks the required
				// permissions; the broadcast is then dropped.
				try {
					scanResultList = mWifiManager.getScanResults();
				} catch (SecurityException e) {
					Log.e(TAG, "[WifiReceiver::onReceive] " + e);
					return;
				}
				if (scanResultList == null) {
					Log.e(TAG, "[WifiReceiver::onReceive] null list");
					return;
				}
				// New onboardees are added only while scanning, but the removal pass below runs
				// for every scan result broadcast.
				if (mScan) {
					for (ScanResult result : scanResultList) {
						final String SSID = stripSSIDQuotes(result.SSID);
						if (SSID == null || SSID.isEmpty()
								|| !SSID.matches(_AJ)) {
							continue;
						}
						Log.d(TAG, "NAME=" + SSID);
						// An SSID already in the map keeps its original onboardee object across
						// scans.
						if (!mOnboardeesMap.containsKey(SSID)) {
							Log.d(TAG, " ADD NAME=" + SSID);
							AuthType authType = ScanInfo
									.capabilitiesToAuthType(result.capabilities);
							WifiOnboardee onboardee = new WifiOnboardee(SSID,
									authType, false);
							mOnboardeesMap.put(SSID, onboardee);
							mPlayerManager.addOnboardee(onboardee);
						}
					}
				}
				// Drop cached onboardees that are no longer in the scan results
				for (String SSID : mOnboardeesMap.keySet()) {
					boolean found = false;
					for (ScanResult result : scanResultList) {
						if (stripSSIDQuotes(result.SSID).equals(SSID)) {
							found = true;
							break;
						}
					}
					if (!found) {
						Log.d(TAG, " REMOVE NAME=" + SSID);
						IOnboardee onboardee = mOnboardeesMap.get(SSID);
						// If the vanished network is the stage 1 target, the attempt ends
						// silently: its retry and timeout are cancelled and no state is reported.
						if (mTargetConnectOnboardee != null &&
								mTargetConnectOnboardee.equals(onboardee)) {
							mTargetConnectOnboardee = null;
							mHandler.removeCallbacks(mEnableOnboardeeRunnable);
							mHandler.removeCallbacks(mConnectOnboardeeTimeoutRunnable);
						}

						mPlayerManager.removeOnboardee(mOnboardeesMap
								.remove(SSID));
					}
				}
			} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)
					|| action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
					|| action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
					|| action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {

				if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
					Log.e(TAG,
							"[onReceive] wifi state = "
									+ intent.getIntExtra(
											WifiManager.EXTRA_WIFI_STATE,
											WifiManager.WIFI_STATE_UNKNOWN));
				} else if (action
						.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
					SupplicantState state = intent
							.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
					Log.e(TAG, "[onReceive] supplicant state = " + state);
					int error = intent.getIntExtra(
							WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
					Log.e(TAG, "[onReceive] supplicate error=" + error);
				} else if (action
						.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					if (info != null) {
						Log.e(TAG, "[onReceive] info=" + info.getDetailedState() + " reason=" + info.getReason());
					}
				}

				// With Wi-Fi enabled and connected, the current SSID is refreshed and compared
				// with the target. A match moves the target into stage 2, reports
				// WAITING_FOR_DEVICE for onboard-AP, and swaps the join timers for the discovery
				// timeout.
				if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
					ConnectivityManager connMananger = (ConnectivityManager) mContext
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = connMananger
							.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if (networkInfo != null && networkInfo.isConnected()) {
						WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
						mCurrentSSID = (wifiInfo != null ? stripSSIDQuotes(wifiInfo
								.getSSID()) : null);
						if (mTargetConnectOnboardee == null) {
						} else {
							ScanInfo scanInfo = mTargetConnectOnboardee
									.getScanInfo();
							Log.e(TAG, "[onReceive] connected? current="
									+ mCurrentSSID + " and scan="
									+ scanInfo.SSID);
							// For example, a target SSID Speaker_1a2B3c_AJ and a current network
							// reported as "\"Speaker_1a2B3c_AJ\"" strip to the same string, so the
							// join counts as done.
							if (scanInfo.SSID.equals(mCurrentSSID)) {
								Log.d(TAG, "[onReceive] waiting for alljoyn device");
								mConnectingOnboardee = mTargetConnectOnboardee;
								mTargetConnectOnboardee = null;
								if (mConnectingOnboardee.getConnectMode() == ConnectMode.CONNECT_ONBOARD_AP) {
									onboardingStateChanged(null,
											OnboardingState.WAITING_FOR_DEVICE);
								}
								mHandler.removeCallbacks(mEnableOnboardeeRunnable);
								mHandler.removeCallbacks(mConnectOnboardeeTimeoutRunnable);
								mHandler.postDelayed(
										mDeviceDiscoverTimeoutRunnable,
										DEVICE_DISCOVER_TIMEOUT);
							}
						}
					} else {
						mCurrentSSID = null;
					}
				} else {
					// Wi-Fi not enabled: all onboardees are dropped, and whichever of stage 1 or
					// stage 2 is active is cancelled, with WIFI_OFF reported for onboard-AP.
					mCurrentSSID = null;

					for (String SSID : mOnboardeesMap.keySet()) {
						mPlayerManager.removeOnboardee(mOnboardeesMap
								.remove(SSID));
					}
					if (mTargetConnectOnboardee != null) {
						mHandler.removeCallbacks(mEnableOnboardeeRunnable);
						mHandler.removeCallbacks(mConnectOnboardeeTimeoutRunnable);
						if (mTargetConnectOnboardee.getConnectMode() == ConnectMode.CONNECT_ONBOARD_AP) {
							onboardingStateChanged(null,
									OnboardingState.WIFI_OFF);
						}
						mTargetConnectOnboardee = null;
					} else if (mConnectingOnboardee != null) {
						mHandler.removeCallbacks(mDeviceDiscoverTimeoutRunnable);
						if (mConnectingOnboardee.getConnectMode() == ConnectMode.CONNECT_ONBOARD_AP) {
							onboardingStateChanged(null,
									OnboardingState.WIFI_OFF);
						}
						mConnectingOnboardee = null;
					}
				}
				// Without a current network, the connected onboardee is cleared and a running
				// player manager is stopped. With one, the manager is started only when
				// startedByCalls allows it and it is not already running.
				if (mCurrentSSID == null) {
					if (mConnectedOnboardee != null) {
						setConnectedOnboardee(null);
					}
					if (mPlayerManager.isStartedNative()) {
						Log.e(TAG,
								"[onReceive] stopping PlayerManager");
						mPlayerManager.stopManager();
					}
				} else if (mPlayerManager.startedByCalls()) {
					if (!mPlayerManager.isStartedNative()) {
						Log.e(TAG, "[onReceive] starting PlayerManager");
						mPlayerManager.startManager();
					} else {
						Log.e(TAG,
								"[onReceive] already started PlayerManager");
					}
				} else {
					Log.e(TAG,
							"[onReceive] starting startedByCalls is false");
				}
				Log.d(TAG, "[onReceive] currentssid = " + mCurrentSSID);
			}
		}
	}
}
