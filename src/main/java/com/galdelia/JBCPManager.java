/*
 * Holds the single manager through which an app initialises the SDK, binds to JBCPScanService and
 * starts or stops beacon scanning. The initialising getManager checks Bluetooth and location
 * permission, runs Activation and sends an init log. startJbcpService or startScan then confirm
 * that event data is stored and bind the service. When the bind completes, onServiceConnected
 * hands the service the callback, filter and activation credentials, and starts the scan if one
 * was requested. Callbacks arriving on binder threads are posted to a Handler made on the thread
 * that began the bind, then passed to whichever listeners are set. Start and event-update calls
 * share the startStopInProgress flag: while it is set, further such calls return without doing
 * anything.
 */
package com.galdelia;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.galdelia.aws.Activation;
import com.galdelia.aws.ActivationInfo;
import com.galdelia.aws.DynamoDbAccess;
import com.galdelia.aws.EventLog;
import com.galdelia.service.BeaconEvent;
import com.galdelia.service.Event;
import com.galdelia.service.JBCPScanService;
import com.galdelia.service.JBCPServiceParameter;
import com.galdelia.util.UtilMessage;
import com.google.android.gms.ads.purchase.InAppPurchaseActivitya;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Beacappのサービスを管理するためのクラスです。
 */

public class JBCPManager {

	private static final String TAG = "JBCPManager";

	/**
	 * Compared by isServiceRunning against the class name of each running service, to detect
	 * whether the scan service is alive in any form.
	 */
	private static final String SERVICE_NAME = JBCPScanService.class
			.getCanonicalName();

	/**
	 * Static, so it is shared across instances; initInstance resets it whenever a new manager is
	 * built.
	 */
	private static JBCPServiceCallbackAIDL serviceCallback;
	/**
	 * Gates onFireEvent and targetBeaconDetected delivery. It is set only by a successful
	 * startScanServicing and cleared by stopScan, a disconnect or a new instance.
	 */
	private static boolean scanStarted;
	/**
	 * Created in startJbcpServiceWithOption on the calling thread. Every service callback posts
	 * through it, so listeners run on that thread's looper.
	 */
	private static Handler serviceCallbackHandler;

	public static final int PROXIMITY_IMMEDIATE = 3;
	public static final int PROXIMITY_NEAR = 2;
	public static final int PROXIMITY_FAR = 1;
	public static final int PROXIMITY_UNKNOWN = 0;
	public static final int PROXIMITY_NOSIGNAL = -1;

	public static final int ENTER_REGION = 1;
	public static final int EXIT_REGION = 2;

	/**
	 * Bluetooth LEスキャンの基準接続強度を設定します。<br>
	 * Default: 0, Range: Int
	 */
	public static int BASE_TX_POWER = 0;

	/**
	 * Beaconとの距離が近いと判定されるメートル値を指定します。<br>
	 * Default: 0.5, Range: 0~
	 */
	public static double DISTANCE_IMMEDIATE = 0.5;

	/**
	 * Beaconとの距離が比較的近いと判定されるメートル値を指定します。<br>
	 * Default: 5, Range: 0~
	 */
	public static double DISTANCE_NEAR = 5;

	/**
	 * Beaconとの距離が遠いと判定されるメートル値を指定します。<br>
	 * Default: 30, Range: 0~
	 */
	public static double DISTANCE_FAR = 30;

	/**
	 * Bluetoothのスキャンモードを指定します。<br>
	 * Default: 0
	 */
	public static int SCAN_MODE = 0;

	/**
	 * 位置情報を更新するミリ秒を指定します。<br>
	 * Range: Int(ミリ秒)
	 */
	public static int GPS_INTERVAL = InAppPurchaseActivitya.k;

	/**
	 * 位置情報を使用して対象Beaconとの距離を算出するのに、最低更新間隔となるメートル値を指定します。<br>
	 * Range: 0~
	 */
	public static int GPS_DISTANCE = InAppPurchaseActivitya.D;

	/**
	 * 対象BeaconのRSSIからの距離算出方式を変更します。<br>
	 * Default: 0
	 */
	public static int DISTANCE_CALCULATION_TYPE = 0;

	/**
	 * Static settings carried to the service inside every scan parameter. They can be set before
	 * the manager exists.
	 */
	private static String packageName = "";
	private static String proxyUrl = "";
	private static int proxyPort = 0;

	/**
	 * Null until onServiceConnected assigns the binder proxy, and null again after stop or
	 * disconnect. Most methods treat non-null as "bound".
	 */
	private JBCPServiceAIDL jbcpService;
	public Context context;
	/**
	 * Non-null from the bind request until stop or disconnect. startJbcpService therefore treats a
	 * bind still in progress as already started.
	 */
	private ServiceConnection serviceConnection;
	public String requestToken;
	public String secretKey;
	public Map<String, Object> options;

	/**
	 * Takes a snapshot of the current static settings, partition-independent storage limits and
	 * proxy. Changes made after a scan starts reach the service only at the next
	 * startScanServicing. This needs logStorageDir to be non-null, which the initialising
	 * constructor sets.
	 */
	private JBCPServiceParameter makeParameter() {
		return new JBCPServiceParameter(BASE_TX_POWER, DISTANCE_IMMEDIATE,
				DISTANCE_NEAR, DISTANCE_FAR, SCAN_MODE, GPS_INTERVAL,
				GPS_DISTANCE, DISTANCE_CALCULATION_TYPE, packageName, proxyUrl,
				proxyPort, maxStorageSize, logStorageDir.getAbsolutePath());
	}

	private FireEventListener fireEventListener;
	private UpdateEventsListener updateEventsListener;
	private UpdateContentsListener updateContentsListener;
	private ShouldUpdateEventsListener shouldUpdateEventsListener;
	private ShouldUpdateContentsListener shouldUpdateContentsListener;
	private ServiceNotificationListener serviceNotificationListener;

	private BeaconEventListener beaconEventListener;
	private BeaconEventFilter beaconEventFilter;

	private LogEventListener logEventListener;
	private String partitionKey;
	/**
	 * Records that startScan, not startJbcpService, requested the bind. onServiceConnected uses it
	 * to start scanning, and stopScan uses it to also unbind.
	 */
	private boolean isServiceStartWithScanStarting;
	private EventLog eventLog;
	/**
	 * Epoch milliseconds of the last accepted customLog. Zero lets the first call through.
	 */
	private long lastCustomLogTime;

	/**
	 * Both are given to the service through makeParameter. The initialising constructor replaces
	 * these defaults with the cache directory and its own size.
	 */
	private File logStorageDir = null;
	private long maxStorageSize = 0;

	/**
	 * Set by start and event-update calls before any async work begins. It is cleared when the
	 * bind connects, fails or disconnects, or when an update task finishes.
	 */
	private Boolean startStopInProgress;

	/**
	 * Used only by the no-argument getManager. It leaves context and tokens null, so
	 * checkSdkStatus rejects calls on this instance.
	 */
	private JBCPManager() {
		initInstance(null, null, null, null);
	}

	private JBCPManager(Context context, String requestToken, String secretToken,
			Map<String, Object> options) {
		initInstance(context, requestToken, secretToken, options);
		// Default log directory is the app cache directory. setLogStorageDir can replace it before
		// the scan starts.
		this.logStorageDir = this.context.getCacheDir();
		this.maxStorageSize = 5242480L;
	}

	private void initInstance(Context context, String requestToken,
			String secretToken, Map<String, Object> options) {

		// The application context is kept instead of the caller's context, so an Activity passed
		// in is not retained for the manager's lifetime.
		this.context = (context == null) ? null : context.getApplicationContext();
		this.requestToken = requestToken;
		this.secretKey = secretToken;
		this.options = options;

		jbcpService = null;
		serviceConnection = null;
		fireEventListener = null;
		updateEventsListener = null;
		updateContentsListener = null;
		shouldUpdateEventsListener = null;
		shouldUpdateContentsListener = null;
		beaconEventListener = null;
		eventLog = null;
		// These four are static, so building a new manager also discards the scan flag and
		// callback left by any previous instance.
		scanStarted = false;
		isServiceStartWithScanStarting = false;
		serviceCallback = null;
		serviceCallbackHandler = null;
		lastCustomLogTime = 0;
		startStopInProgress = false;
	}

	// Singleton
	private static JBCPManager jbcpManager = null;

	@Deprecated
	public static String getApiHostUrl() {
		return Activation.getHostUrl();
	}

	/**
	 * Lazily creates an uninitialised instance. An existing instance is returned as is, whether or
	 * not it was initialised.
	 */
	public static JBCPManager getManager() {
		if (jbcpManager == null) {
			jbcpManager = new JBCPManager();
		}
		return jbcpManager;
	}

	/**
	 * Beacappを初期化します。
	 * 
	 * @return 初期化されたJBCPManager
	 */
	public static JBCPManager getManager(Context context, String requestToken,
			String secretKey, Map<String, Object> options) throws JBCPException {
		// Delegates with setCache false, so a repeat call on an initialised manager does not rerun
		// Activation.
		return getManager(context, requestToken, secretKey, options, false);
	}

	public static JBCPManager getManager(Context context, String requestToken,
			String secretKey, Map<String, Object> options, boolean setCache)
			throws JBCPException {

		// Runs on every call, even when the singleton already exists. For example, calling again
		// after the user turns Bluetooth off throws instead of returning the cached manager.
		checkEnvironment(context);

		// The singleton is built once, or again over one that the no-argument getManager left
		// uninitialised; later calls ignore their context, tokens and options and only rerun
		// Activation when setCache is true.
		if (jbcpManager == null || jbcpManager.context == null) {
			JBCPManager manager = new JBCPManager(context, requestToken, secretKey,
					options);
			// Activation runs before the EventLog is created, so the init log below is sent after
			// credentials are requested.
			Activation.execute(context, requestToken, secretKey, setCache);
			manager.eventLog = new EventLog(manager,
					new EventLog.EventLogListener() {

						@Override
						public void onSend(int statusCode, int sentCount, Exception e) {
							// The log listener treats statusCode 0 as a successful send and any other
							// value as an error carrying e.
							if (jbcpManager.logEventListener != null) {
								if (statusCode == 0) {
									jbcpManager.logEventListener.onLogSend();
								} else {
									jbcpManager.logEventListener
											.onLogError(e);
								}
							}
						}
					}, "App");
			// The log is started only long enough to send the init record and is then stopped.
			// customLog repeats this start, log, stop pattern.
			manager.eventLog.start();
			manager.eventLog.sdkInitLog();
			manager.eventLog.stop();

			Log.i(TAG, "Galdelia SDK was initialized");
			// Published only after the init log is queued. The onSend listener reads jbcpManager
			// when a send completes, not when it is created.
			jbcpManager = manager;
		} else if (setCache == true) {
			Activation.execute(context, requestToken, secretKey, setCache);
		}

		return jbcpManager;
	}

	/**
	 * エンドポイントとなるURLを指定します。<br>
	 * 
	 * @param apiHostUrl
	 *            変更するエンドポイント
	 */
	@Deprecated
	public static void setApiHostUrl(String apiHostUrl) {
		Activation.setHostUrl(apiHostUrl);
	}

	public static void setProxy(String url, int port) {
		proxyUrl = url;
		proxyPort = port;
	}

	public static String getProxyUrl() {
		return proxyUrl;
	}

	public static int getProxyPort() {
		return proxyPort;
	}

	public static void setPackageName(String name) {
		packageName = name;
	}

	public static String getPackageName() {
		return packageName;
	}

	/**
	 * Checks in order: BLE feature, presence of an adapter, adapter enabled, then location
	 * permission. The first failing check decides which exception code is thrown.
	 */
	private static void checkEnvironment(Context context) throws JBCPException {

		if (!context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			throw new JBCPException(JBCPException.BLUETOOTH_LE_NOT_SUPPORTED, UtilMessage.BLUETOOTH_LE_NOT_SUPPORTED.getString());
		}
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			throw new JBCPException(JBCPException.BLUETOOTH_LE_NOT_SUPPORTED, UtilMessage.BLUETOOTH_LE_NOT_SUPPORTED.getString());
		}
		if (!bluetoothAdapter.isEnabled()) {
			throw new JBCPException(JBCPException.BLUETOOTH_LE_NOT_ENABLED, UtilMessage.BLUETOOTH_LE_NOT_ENABLED.getString());
		}
		// Location permission is required only when GPS_INTERVAL is positive and the OS version
		// reaches the threshold constant. Either fine or coarse permission is enough.
		if (GPS_INTERVAL > 0 && Build.VERSION.SDK_INT >= InAppPurchaseActivitya.Q) {
			if (context
					.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& context
					.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				throw new JBCPException(JBCPException.GPS_NOT_AUTHORIZED, UtilMessage.GPS_NOT_AUTHORIZED.getString());
			}
		}
	}

	/**
	 * Static variant for callers without a manager. It returns false for a null context instead of
	 * failing.
	 */
	public static boolean isServiceRunning(Context context) {

		if (context == null) {
			return false;
		}
		List<ActivityManager.RunningServiceInfo> services = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE))
				.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo info : services) {
			if (info.service.getClassName().equals(SERVICE_NAME)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * ScanServiceが実行されているかを調べます。
	 * 
	 * @return trueは実行されている、またfalseは実行されていない
	 */
	public boolean isServiceRunning() {
		// Returns false on an uninitialised manager, because its context is null.
		if (this.context == null) {
			return false;
		}
		List<ActivityManager.RunningServiceInfo> services = ((ActivityManager) this.context
				.getSystemService(Context.ACTIVITY_SERVICE))
				.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo info : services) {
			if (info.service.getClassName().equals(SERVICE_NAME)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * JBCPServiceを開始します。スキャンは開始しません。<br>
	 * イベント情報が未取得の場合などで開始されなかった場合JBCPExceptionをスローします。
	 */
	public synchronized void startJbcpService() throws JBCPException, JBCPRuntimeException {

		// Both checks run before the guard is taken, so their exceptions leave startStopInProgress
		// untouched.
		checkSdkStatus();
		checkEnvironment(jbcpManager.context);

		synchronized (startStopInProgress) {
			if (startStopInProgress == true) {
				return;
			}
			startStopInProgress = true;
		}
		// Binds only when there is neither a bound service nor a pending bind. Otherwise it
		// releases the guard at once. On the bind path the guard stays set until
		// onServiceConnected or a failure clears it.
		if (this.jbcpService == null && this.serviceConnection == null) {
			isServiceStartWithScanStarting = false;
			startJbcpServiceWithOption();
		} else {
			startStopInProgress = false;
		}
	}

	/**
	 * イベント情報を取得し、スキャンサービスを開始します。<br>
	 * 認証失敗などで開始されなかった場合JBCPExceptionをスローします。<br>
	 */
	public synchronized void startScan() throws JBCPException,
			JBCPRuntimeException {

		Log.i(TAG, "scan service is starting");
		checkSdkStatus();
		checkEnvironment(jbcpManager.context);

		synchronized (startStopInProgress) {
			if (startStopInProgress == true) {
				return;
			}
			startStopInProgress = true;
		}
		// A scan already running is a silent no-op, but the guard must be released first, or later
		// start calls would be ignored.
		if (scanStarted == true) {
			startStopInProgress = false;
			return;
		}

		// Not bound: the scan is started later in onServiceConnected. Its failure then arrives
		// through the service notification listener, not as an exception from this call.
		if (this.jbcpService == null) {
			isServiceStartWithScanStarting = true;
			startJbcpServiceWithOption();
		} else {
			// Already bound: the scan starts synchronously. A non-zero result from the service
			// surfaces here as a START_SCAN_FAILED exception.
			scanStarted = startScanServicing();
			startStopInProgress = false;
			if (scanStarted == false) {
				throw new JBCPException(JBCPException.START_SCAN_FAILED, UtilMessage.START_SCAN_FAILED.getString());
			}
			Log.i(TAG, "scan service is ready");
		}
	}

	private synchronized void startJbcpServiceWithOption()
			throws JBCPException {
		Log.i(TAG, "JBCPService is starting");

		// 一度もイベント情報取得がされない場合エラーにする
		DynamoDbAccess.open(jbcpManager.context, jbcpManager, Activation.getInstance());
		DynamoDbAccess db = DynamoDbAccess.getInstance();
		if (db.isEventExists() == false) {
			DynamoDbAccess.close();
			startStopInProgress = false;
			throw new JBCPException(JBCPException.NOT_INITIALIZE_YET, "イベント情報が取得されていない可能性があります");
		}
		DynamoDbAccess.close();

		try {

			// Handler() binds to the current thread's looper. A call from a thread without one
			// throws, and the catch below turns that into a start failure.
			serviceCallbackHandler = new Handler();
			serviceCallback = new JBCPServiceCallbackAIDL.Stub() {

				@Override
				public void onFireEvent(final String jsonStrEvent)
						throws RemoteException {

					// Binder callbacks run on binder threads. Posting moves JSON parsing and
					// listener calls onto the handler thread. Malformed JSON is printed and the
					// event dropped.
					serviceCallbackHandler.post(new Runnable() {

						@Override
						public void run() {
							// Events that arrive after stopScan are discarded here, because the
							// post may run after the scan flag was cleared.
							if (scanStarted == true) {
								if (jbcpManager.fireEventListener != null) {
									try {
										JSONObject jsonObj = new JSONObject(
												jsonStrEvent);
										jbcpManager.fireEventListener
												.fireEvent(jsonObj);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}
					});
				}

				@Override
				public void targetBeaconDetected(final BeaconEvent event)
						throws RemoteException {

					serviceCallbackHandler.post(new Runnable() {

						@Override
						public void run() {
							if (scanStarted == true) {
								if (jbcpManager.beaconEventListener != null) {
									jbcpManager.beaconEventListener
											.targetBeaconDetected(event);
								}
							}
						}
					});
				}

				@Override
				public void nonTargetBeaconDetected(final BeaconEvent event)
						throws RemoteException {

					serviceCallbackHandler.post(new Runnable() {

						@Override
						public void run() {
							// Unlike target detections, non-target detections, notifications and
							// log results are delivered whether or not a scan is running.
							if (jbcpManager.beaconEventListener != null) {
								jbcpManager.beaconEventListener
										.nonTargetBeaconDetected(event);
							}
						}
					});
				}

				@Override
				public void serviceNotification(final String message)
						throws RemoteException {

					serviceCallbackHandler.post(new Runnable() {

						@Override
						public void run() {
							if (jbcpManager.serviceNotificationListener != null) {
								jbcpManager.serviceNotificationListener
										.onNotification(message);
							}
						}
					});
				}

				@Override
				public void onLogSend(final int status, final int count,
						final String message) {

					serviceCallbackHandler.post(new Runnable() {

						@Override
						public void run() {
							if (jbcpManager.logEventListener != null) {
								// A status of 0 means the service sent its logs. Any other status
								// becomes a JBCPLogException carrying the service's message.
								if (status == 0) {
									jbcpManager.logEventListener.onLogSend();
								} else {
									Exception e = new JBCPLogException(JBCPLogException.CODE,
											message);
									jbcpManager.logEventListener
											.onLogError(e);
								}
							}
						}
					});
				}
			};

			serviceConnection = new ServiceConnection() {

				@Override
				public void onServiceConnected(ComponentName name,
											   IBinder service) {
					Log.i(TAG, "JBCPService was started");
					// From here jbcpService is non-null, so later start calls take the synchronous
					// paths and setters push changes straight to the service.
					jbcpService = JBCPServiceAIDL.Stub.asInterface(service);
					try {
						jbcpService.setCallback(serviceCallback);
						// The stub calls the beaconEventFilter field on each event, so the filter
						// set at that moment decides. A null filter is passed as null to clear it
						// on the service side.
						if (beaconEventFilter != null) {
							jbcpService
									.setBeaconEventFilter(new JBCPBeaconEventFilterAIDL.Stub() {

										@Override
										public boolean filterBeaconEvent(
												BeaconEvent event)
												throws RemoteException {
											return beaconEventFilter
													.filterBeaconEvent(event);
										}
									});
						} else {
							jbcpService.setBeaconEventFilter(null);
						}

						// Credentials obtained by Activation are copied into an ActivationInfo so
						// the service process can reach the backend on its own.
						Activation act = Activation.getInstance();

						ActivationInfo info = new ActivationInfo(
								act.aws_access_key_id, act.aws_secret_access_key,
								act.aws_session_token, act.user_id,
								act.kinesis_stream, act.kinesis_hash, act.requestToken,
								act.secretToken, Activation.getHostUrl());

						jbcpService.sendActivationInfo(info);
						DynamoDbAccess db = DynamoDbAccess.getInstance();
						// If stored event data is still missing, the service is asked to update
						// events itself.
						if (db.isEventExists() == false) {
							jbcpService.updateEvent();
						}
						// Passes an additional log set before binding, since setAdditonalLog
						// forwards only to an already bound service.
						jbcpService.setAdditionalLog(eventLog.getAdditionalLog());
						if (isServiceStartWithScanStarting == true) {
							scanStarted = startScanServicing();
							if (scanStarted == false) {
								throw new JBCPRuntimeException(JBCPException.START_SCAN_FAILED, UtilMessage.START_SCAN_FAILED
										.getString());
							}
							Log.i(TAG, "scan service is ready");
						}
					} catch (RemoteException | JBCPRuntimeException e) {
						e.printStackTrace();
						// The start call that requested the bind has returned, so the failure
						// reaches the app as a service notification.
						if (jbcpManager.serviceNotificationListener != null) {
							jbcpManager.serviceNotificationListener
									.onNotification(UtilMessage.START_SCAN_FAILED.getString());
						}
					}
					// Cleared after every outcome, success or caught failure, so a later start
					// call is not blocked.
					startStopInProgress = false;

				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					Log.i(TAG, "JBCPService was disconnected");
					// Clears every binding field, so the next start call rebinds from scratch
					// instead of treating the service as still bound.
					context.unbindService(serviceConnection);

					scanStarted = false;
					serviceCallback = null;
					serviceCallbackHandler = null;
					serviceConnection = null;

					jbcpService = null;
					startStopInProgress = false;
				}
			};

			// bindService returns before the connection exists. BIND_AUTO_CREATE creates the
			// service if it is not running, and onServiceConnected completes the setup.
			Intent serviceIntent = new Intent(context,
					JBCPScanService.class);
			context.bindService(serviceIntent, serviceConnection,
					Context.BIND_AUTO_CREATE);

		} catch (Exception e) {

			// Any failure while setting up the bind, including creating the Handler, is reported
			// as 1007 with the original exception as its cause, and releases later start calls.
			startStopInProgress = false;
			JBCPException ne = new JBCPException(JBCPException.START_SCAN_FAILED, e.getMessage());
			ne.initCause(e);
			throw ne;
		}
	}

	/**
	 * Returns false when not bound, on a RemoteException, or when the service reports a non-zero
	 * code. The parameter and partition key are sent before startScan so the scan uses them.
	 */
	private synchronized boolean startScanServicing() {
		boolean ret = false;

		if (jbcpService != null) {

			try {
				jbcpService.setScanParameter(makeParameter());
				jbcpService.setPartitionKey(partitionKey);
				int code = jbcpService.startScan();
				if (code == 0) {
					ret = true;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * The no-argument getManager builds an instance with null context and tokens, so calls on it
	 * fail here with 1001 until the initialising overload replaces it.
	 */
	private void checkSdkStatus() throws JBCPRuntimeException {
		// static領域の初期化のチェック
		if (jbcpManager == null
				|| context == null
				|| requestToken == null
				|| secretKey == null) {
			throw new JBCPRuntimeException(JBCPException.NOT_INITIALIZE_YET,
					"");
		}
	}

	/**
	 * スキャンサービスを終了します。
	 */
	public synchronized void stopJbcpService() throws JBCPException, JBCPRuntimeException {

		Log.i(TAG, "JBCPService is stopping");
		// Trace for a service started by startScan: stopScan stops the scan and, because
		// isServiceStartWithScanStarting is true, calls back into this method. With scanStarted
		// now false, that inner call unbinds and nulls jbcpService. When the outer call resumes,
		// its jbcpService check fails, so the service is not unbound twice.
		if (scanStarted == true) {
			stopScan();
		}

		if (jbcpService != null) {
			try {
				jbcpService.removeCallback();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// Unbinding directly does not trigger onServiceDisconnected, so the fields are cleared
			// here. The notification listener is told the service stopped.
			context.unbindService(serviceConnection);
			if (jbcpManager.serviceNotificationListener != null) {
				jbcpManager.serviceNotificationListener
						.onNotification("JBCPScanService was stopped");
			}
			serviceCallback = null;
			serviceCallbackHandler = null;
			serviceConnection = null;

			jbcpService = null;
		}
	}

	/**
	 * スキャンサービスをストップします。<br>
	 * スキャンと同時にサービスを開始していた場合は、サービスも終了します。
	 */
	public synchronized void stopScan() throws JBCPException,
			JBCPRuntimeException {

		// Does not take the startStopInProgress guard, so a stop goes ahead even while a start is
		// pending.
		Log.i(TAG, "scan service is stopping");
		checkSdkStatus();

		if (jbcpService != null) {
			try {
				jbcpService.stopScan();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		Log.i(TAG, "scan service was stopped");
		scanStarted = false;
		// A service bound by startJbcpService stays bound after the scan stops. Only a service
		// bound by startScan is unbound here.
		if (isServiceStartWithScanStarting == true) {
			stopJbcpService();
			isServiceStartWithScanStarting = false;
		}
	}

	/**
	 * デバイス毎の識別子を取得します。
	 *
	 * @return 識別子
	 */
	public String getDeviceIdentifier() {
		// Reads the user_id that Activation holds. It is not available before Activation has run.
		return Activation.getInstance().user_id;
	}

	/**
	 * Progress hook that forwards counts to the update-events listener, if one is set.
	 */
	public void onProgressEventsRead(int max, int value) {
		if (this.updateEventsListener != null) {
			this.updateEventsListener.onProgress(max, value);
		}
	}

	/**
	 * Called from startUpdateEvents once the background update ends. On success with a bound
	 * service, the environment is rechecked and the service told to reload events. A failure there
	 * replaces the null exception.
	 */
	public void onFinishEventsRead(JBCPException exception) {
		try {
			if ((exception == null) && (this.jbcpService != null)) {
				checkEnvironment(jbcpManager.context);
				this.jbcpService.updateEvent();
			}
		} catch (JBCPException e) {
			exception = e;
		} catch (RemoteException e) {
			exception = new JBCPException(JBCPException.DB_ERROR, "");
			exception.initCause(e);
		}
		if (this.updateEventsListener != null) {
			// The listener receives a non-null exception in both cases, so success is signalled by
			// the SUCCESS code rather than by null.
			if (exception == null) {exception = new JBCPException(JBCPException.SUCCESS, "");}
			this.updateEventsListener.onFinished(exception);
		}
	}

	/**
	 * イベント情報の更新を行います。<br>
	 * 非同期処理のため即座に実行され、結果はUpdateEventsListenerから取得します。
	 */
	public void startUpdateEvents() throws JBCPRuntimeException {
		checkSdkStatus();

		// Shares the start guard, so an update requested while a bind is pending is dropped
		// without calling the listener.
		synchronized (startStopInProgress) {
			if (startStopInProgress == true) {
				return;
			}
			startStopInProgress = true;
		}

		// The update runs on a background thread. Any error from updateEventData is kept on the
		// task and reported from onPostExecute on the main thread.
		new AsyncTask<Void, Void, Integer>() {
			JBCPException error = null;

			@Override
			protected Integer doInBackground(Void... params) {
				DynamoDbAccess.open(jbcpManager.context, jbcpManager, Activation
						.getInstance());
				this.error = DynamoDbAccess.updateEventData();
				DynamoDbAccess.close();
				return (0);
			}

			@Override
			protected void onPostExecute(Integer result) {
				// The guard is released before the listener runs, so a listener may start another
				// update or a scan.
				startStopInProgress = false;
				jbcpManager.onFinishEventsRead(this.error);
			}
		}.execute();

	}

	/**
	 * コンテンツ情報の更新を行います。<br>
	 * 非同期処理のため即座に戻ります。
	 */
	public void startUpdateContents() throws JBCPRuntimeException {
		checkSdkStatus();

		synchronized (startStopInProgress) {
			if (startStopInProgress == true) {
				return;
			}
			startStopInProgress = true;
		}

		// Shares the same guard. The background step opens and closes DynamoDbAccess, and no
		// listener is called from this method.
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				DynamoDbAccess.open(jbcpManager.context, jbcpManager, Activation
						.getInstance());
				DynamoDbAccess.close();
				return (0);
			}

			@Override
			protected void onPostExecute(Integer result) {
				startStopInProgress = false;
			}
		}.execute();

	}

	/**
	 * 基準となる受信強度を設定します。<br>
	 * -120から-20の範囲外の値は無視されます。
	 *
	 * @param met   基準受信強度
	 */
	public void setMeasuredPower(int met) {
		// The range is inclusive: -59 and -120 are stored, while -10 or -121 are ignored. The
		// value is static and reaches the service at the next scan start.
		if (met <= -20 && met >= -120) {
			BASE_TX_POWER = met;
		}
	}

	/**
	 * パーティションキーを設定します。
	 *
	 * @param key   パーティションキー
	 */
	public void setPartitionKey(String key) {
		// Sent to the service only in startScanServicing, so a key set during a scan applies from
		// the next start.
		partitionKey = key;
	}

	/**
	 * コンテンツ更新のリスナーを設定します。
	 *
	 * @param listener 結果を受けるリスナー
	 */
	public void setUpdateContentsListener(UpdateContentsListener listener) throws JBCPRuntimeException {
		// Each listener setter requires an initialised manager and throws NOT_INITIALIZE_YET
		// otherwise. Getters have no such check.
		checkSdkStatus();
		this.updateContentsListener = listener;
	}

	/**
	 * イベント更新のリスナーを設定します。
	 *
	 * @param listener 結果を受けるリスナー
	 */
	public void setUpdateEventsListener(UpdateEventsListener listener) throws JBCPRuntimeException {
		checkSdkStatus();
		this.updateEventsListener = listener;
	}

	/**
	 * コンテンツ更新の許可リスナーを設定します。
	 *
	 * @param listener コンテンツ更新の許可
	 */
	public void setShouldUpdateContentsListener(
			ShouldUpdateContentsListener listener) throws JBCPRuntimeException {
		checkSdkStatus();
		this.shouldUpdateContentsListener = listener;
	}

	/**
	 * イベント更新の許可リスナーを設定します。
	 *
	 * @param listener イベント更新の許可
	 */
	public void setShouldUpdateEventsListener(
			ShouldUpdateEventsListener listener) throws JBCPRuntimeException {
		checkSdkStatus();
		this.shouldUpdateEventsListener = listener;
	}

	/**
	 * イベント発火時のリスナーを設定します。<br>
	 * スキャン中にイベントが発火すると、このリスナーのfireEventメソッドにコールバックされます。
	 *
	 * @param listener イベントを受けるリスナー
	 */
	public void setFireEventListener(FireEventListener listener) throws JBCPRuntimeException {
		checkSdkStatus();
		this.fireEventListener = listener;
	}

	/**
	 * Beacon検知時のリスナーを設定します。<br>
	 * 対象Beaconの検知時はtargetBeaconDetected、対象外Beaconの検知時は
	 * nonTargetBeaconDetectedが呼び出されます。
	 *
	 * @param listener Beaconの検知を受けるリスナー
	 */
	public void setBeaconEventListener(BeaconEventListener listener) throws JBCPRuntimeException {
		checkSdkStatus();
		this.beaconEventListener = listener;
	}

	public void setBeaconEventFilter(BeaconEventFilter filter)
			throws JBCPRuntimeException {
		checkSdkStatus();
		this.beaconEventFilter = filter;
		// When bound, the new filter or its removal is pushed immediately. Otherwise it is stored
		// and installed by onServiceConnected.
		if (this.jbcpService != null) {

			try {
				if (this.beaconEventFilter != null) {
					this.jbcpService
							.setBeaconEventFilter(new JBCPBeaconEventFilterAIDL.Stub() {

								@Override
								public boolean filterBeaconEvent(
										BeaconEvent event)
										throws RemoteException {
									return beaconEventFilter
											.filterBeaconEvent(event);
								}
							});
				} else {
					this.jbcpService.setBeaconEventFilter(null);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public UpdateContentsListener getUpdateContentsListener() {
		return this.updateContentsListener;
	}

	public UpdateEventsListener getUpdateEventsListener() {
		return this.updateEventsListener;
	}

	public ShouldUpdateEventsListener getShouldUpdateEventsListener() {
		return this.shouldUpdateEventsListener;
	}

	public ShouldUpdateContentsListener getShouldUpdateContentsListener() {
		return this.shouldUpdateContentsListener;
	}

	/**
	 * スキャンサービスからの通知を受けるリスナーを設定します。
	 *
	 * @param listener サービスの通知を受けるリスナー
	 */
	public void setServiceNotificationListener(
			ServiceNotificationListener listener) throws JBCPRuntimeException {
		checkSdkStatus();
		this.serviceNotificationListener = listener;
	}

	public void setLogEventListener(LogEventListener listener)
			throws JBCPRuntimeException {
		checkSdkStatus();
		this.logEventListener = listener;
	}

	public FireEventListener getFireEventListener() {
		return this.fireEventListener;
	}

	public BeaconEventListener getTargetBeaconEventListener() {
		return this.beaconEventListener;
	}

	/**
	 * Read by makeParameter, so a change applies from the next scan start.
	 */
	public void setLogStorageDir(File dir) {
		this.logStorageDir = dir;
	}

	public File getLogStorageDir() {
		return this.logStorageDir;
	}

	public void setMaxStorageSize(long size) {
		this.maxStorageSize = size;
	}

	public long getMaxStorageSize() {
		return this.maxStorageSize;
	}

	/**
	 * Validated the same way as customLog. It is kept in eventLog and, if bound, forwarded to the
	 * service; onServiceConnected forwards the stored value on a later bind.
	 */
	public void setAdditonalLog(String log) throws JBCPException, JBCPRuntimeException {
		checkSdkStatus();
		checkLogValue(log);
		this.eventLog.setAdditionalLog(log);
		if (this.jbcpService != null) {
			try {
				this.jbcpService.setAdditionalLog(log);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void customLog(String log) throws JBCPException, JBCPRuntimeException {
		checkSdkStatus();
		checkLogValue(log);
		long now = System.currentTimeMillis();
		// Rate limit of one accepted log per second. With the last accepted log at 10,000 ms, a
		// call at 10,999 is rejected and one at 11,000 is accepted. Rejected calls do not move the
		// timestamp.
		if (lastCustomLogTime + 1000 > now) {
			throw new JBCPException(JBCPException.TOO_FREQUENT_LOG, UtilMessage.TOO_FREQUENT_LOG.getString());
		}
		lastCustomLogTime = now;
		jbcpManager.eventLog.start();
		jbcpManager.eventLog.customLog(log);
		jbcpManager.eventLog.stop();
	}

	private static boolean checkLog(String log)
			throws UnsupportedEncodingException {

		// A log is rejected when this pattern, compiled with the given flag constant, matches the
		// whole string; the bracket lists the symbols that are disallowed.
		Pattern pattern = Pattern
				.compile(
						".*[\\\\|<|>|!|\\|\"|#|\\$|%|&|'|\\(|\\)|\\-|\\^|~|\\||\\[|\\]|\\{|\\}|`|@|\\*|:|;|_|\\?|>|<].*",
						InAppPurchaseActivitya.A);
		Matcher matcher = pattern.matcher(log);
		if (matcher.matches() == true) {
			return (false);
		}

		// The limit counts UTF-8 bytes, not characters. For example, 1,000 ASCII letters pass, but
		// 334 three-byte characters (1,002 bytes) fail.
		byte[] bytes = log.getBytes("UTF-8");

		// 1000バイトまで
		if (bytes.length > 1000) {
			return (false);
		}

		return (true);
	}

	private void checkLogValue(String log) throws JBCPException {

		try {
			// Both failures, a rejected log and an encoding error, are reported as
			// ILLEGAL_LOG_DATA. The encoding error is kept as the cause.
			if (checkLog(log) == false) {
				throw new JBCPException(JBCPException.ILLEGAL_LOG_DATA, UtilMessage.ILLEGAL_LOG_DATA.getString());
			}
		} catch (UnsupportedEncodingException e) {
			JBCPException ne = new JBCPException(JBCPException.ILLEGAL_LOG_DATA, UtilMessage.ILLEGAL_LOG_DATA
					.getString());
			ne.initCause(e);
			throw ne;
		}
	}

    /**
     * 認証情報を再取得します。
     */
    @Deprecated
    public void refreshCredentials(boolean setCache) throws JBCPException {
        // Does nothing when Activation has no instance yet. No SDK status check is made here.
        Activation act = Activation.getInstance();
        if (act != null) {
            act.refresh(setCache);
        }
    }

	/**
	 * 現在端末で取得されている最新の位置情報を取得します。
	 * @return 最新の位置情報
	 */
	public Location getLastLocationOnManager() {
		Location location = null;
		try {
			// A RemoteException also yields null, so callers cannot tell a failed query from
			// having no location.
			location = jbcpService.getLastLocation();
		} catch (RemoteException e) {
		} catch (NullPointerException e) {
			//当メソッドがサービス起動前に呼び出された場合、NullPointerExceptionが発生するため、ハンドリングします
		}
		return location;
	}

	/**
	 * 現在端末で取得されている最新のビーコンイベントを取得して、BeaconIdName別でMapに格納して返します。
	 * @return BeaconIdName別のイベント情報
	 */
	public Map<String, List<Event>> getLatestBeaconEventMap() throws JBCPException {
		// Static lookup that works without a bound service. It does not check whether the manager
		// has been initialised.
		return DynamoDbAccess.getLatestBeaconEventMap();
	}
}
