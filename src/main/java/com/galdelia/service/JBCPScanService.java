/*
 * Bound service that runs beacon scanning for a client over the JBCPServiceAIDL binder. The client
 * sets a callback, parameters and partition key, then calls startScan: it checks Bluetooth, starts
 * an EventLog, decrypts and parses the stored event definitions into the EventManager, and starts
 * a BeaconEventManager whose area changes are matched against those events. Fired events are
 * logged and sent to the callback as JSON, and beacon sightings are forwarded according to
 * JBCPManager.SCAN_MODE. GPS tracking starts in onCreate when an interval is set and stops in
 * onDestroy, and lockObject serializes binder calls against scan start and stop.
 */
package com.galdelia.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.galdelia.JBCPBeaconEventFilterAIDL;
import com.galdelia.JBCPManager;
import com.galdelia.JBCPServiceAIDL;
import com.galdelia.JBCPServiceCallbackAIDL;
import com.galdelia.aws.Activation;
import com.galdelia.aws.ActivationInfo;
import com.galdelia.aws.DynamoDbAccess;
import com.galdelia.aws.EventLog;
import com.galdelia.util.Util;
import com.galdelia.util.UtilMessage;
import com.google.android.gms.ads.purchase.InAppPurchaseActivitya;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class JBCPScanService extends Service {
	private static final String TAG = "JBCPScanService";

	/**
	 * Guards the callback, eventLog, beaconEventManager and scanStarted across binder threads and
	 * the scan callbacks.
	 */
	private final Object lockObject = new Object();
	
	private JBCPManager jbcpManager;
	
	private EventManager eventManager;
	private BeaconEventManager beaconEventManager;
	private EventLog eventLog;
	private GpsManager gpsManager;
	private JBCPBeaconEventFilterAIDL beaconEventFilterAIDL = null;
	private String partitionKey;
	private String additionalLog;
	
	/**
	 * True only after a successful startBeaconScan; any stopBeaconScan, including the one on a
	 * failed path through startScan, leaves it false.
	 */
	private boolean scanStarted;
	private JBCPServiceCallbackAIDL jbcpServiceCallback;

	static {
		InAppPurchaseActivitya.a();
	}
	
	/**
	 * Synchronized on the service instance rather than lockObject; a RemoteException is logged and
	 * swallowed, so a client that has gone away does not stop the caller.
	 */
	private synchronized void notification(String message) {
		if (jbcpServiceCallback != null) {
			try {
				jbcpServiceCallback.serviceNotification(message);
			} catch (RemoteException e) {
				Log.e(TAG, "notification RemoteException", e);
				e.printStackTrace();
			}
		}
	}
	
	private void notifyNonTargetBeaconEvent(BeaconEvent beaconEvent) {
		synchronized (lockObject) {
			if (jbcpServiceCallback != null) {
				if (beaconEvent != null ) {
					try {
	            		jbcpServiceCallback.nonTargetBeaconDetected(beaconEvent);
	            	} catch (RemoteException e) {
	            		Log.e(TAG, "notifyNonTargetBeaconEvent RemoteException", e);
	            		e.printStackTrace();
	            	}
				}
			}
		}
	}

	private void notifyTargetBeaconEvent(BeaconEvent beaconEvent) {
		synchronized (lockObject) {
			if (jbcpServiceCallback != null) {
				if (beaconEvent != null ) {
					try {
						jbcpServiceCallback.targetBeaconDetected(beaconEvent);
					} catch (RemoteException e) {
						Log.e(TAG, "notifyTargetBeaconEvent RemoteException", e);
						e.printStackTrace();
					}
				}				
			}
		}
	}
	
	/**
	 * Writes process-wide static settings; SCAN_MODE is checked on every beacon callback below,
	 * while GPS_INTERVAL and GPS_DISTANCE are only read when GpsManager.start runs in onCreate.
	 */
	private void setupScanParameter(JBCPServiceParameter parameter) {
		JBCPManager.BASE_TX_POWER = parameter.baseTxPower;
		JBCPManager.DISTANCE_IMMEDIATE = parameter.distanceImmediate;
		JBCPManager.DISTANCE_NEAR = parameter.distanceNear;
		JBCPManager.DISTANCE_FAR = parameter.distanceFar;
		JBCPManager.SCAN_MODE = parameter.scanMode;
		JBCPManager.GPS_INTERVAL = parameter.gpsInterval;
		JBCPManager.GPS_DISTANCE = parameter.gpsDistance;
		JBCPManager.DISTANCE_CALCULATION_TYPE = parameter.distanceCalculationType;
		JBCPManager.setPackageName(parameter.packageName);

		JBCPManager.setProxy(parameter.proxyUrl, parameter.proxyPort);


		JBCPManager jbcp = JBCPManager.getManager();
		jbcp.setMaxStorageSize(parameter.maxStorageSize);
		jbcp.setLogStorageDir(new File(parameter.logStorageDirPath));
	}
	
	/**
	 * Returns 0 on success or a UtilMessage code; every caller holds lockObject.
	 */
	private int startBeaconScan() {
		Util.logD(TAG, "startBeaconScan()");
		
		int ret = 0;
		BluetoothManager btManager = (BluetoothManager) this.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth adapter check
		if (btManager == null || btAdapter == null) {
			Log.e(TAG, "bluetooth not supported");
            return UtilMessage.BLUETOOTH_LE_NOT_SUPPORTED.getCode();
        }
		else {
			if (!btAdapter.isEnabled()) {
				Log.e(TAG, "bluetooth adapter is not available");
                return UtilMessage.BLUETOOTH_LE_NOT_ENABLED.getCode();
			}
		}
		
	    //  sendLog setting  -------------------------------
		this.eventLog = new EventLog(jbcpManager, new EventLog.EventLogListener() {
			@Override
			public void onSend(int resultCode, int logCount, Exception e) {
				try {
					synchronized (lockObject) {
						if (jbcpServiceCallback != null) {
							jbcpServiceCallback.onLogSend(resultCode, logCount, ((e != null) ? e.getMessage() : null));
						}
					}
	        	} catch (RemoteException ee) {
	        		Log.e(TAG, "onSend RemoteException", ee);
	        		ee.printStackTrace();
	        	}

			}
		}, "Service");
		
		// Uses whatever partition key and extra log text were last set through the binder, which
		// may still be null.
		this.eventLog.start(this.partitionKey);
		this.eventLog.setAdditionalLog(this.additionalLog);
	    	 
		//   Event read  ----------------------------
		String events_json = Util.readFile(this.getApplicationContext(), DynamoDbAccess.EVENTS_DATA_FILE);
		// A null result from decrypt is treated as an invalid event file.
		String events_json_d = Util.decrypt(events_json);
		// Without events the scan does not start, so the EventLog just started is stopped again.
		if (events_json_d == null) {
			Log.e(TAG, "illegal Event file");
			this.eventLog.stop();
			this.eventLog = null;
            return UtilMessage.ILLEGAL_EVENT_DATA.getCode();
		}
		
		// set event
		if(!eventManager.parseJsonEvents(events_json_d)) {
			Log.e(TAG, "Event parse failed");
			this.eventLog.stop();
			this.eventLog = null;
            return UtilMessage.ILLEGAL_EVENT_DATA.getCode();
		}

		//  Beacon check setting -----------------
		this.beaconEventManager = new BeaconEventManager(this.eventManager) {

			@Override
			public void onBeaconEventAreaChangeDetection(ArrayList<BeaconEvent> events) {
				if (JBCPScanService.this.eventManager != null) {
					JBCPScanService.this.eventManager.scanEventDefinition(events);
				}
			}

			@Override
			public void onNonTargetBeaconEventDetection(BeaconEvent beaconEvent) {
				// Mode 2 forwards both non-target and target sightings, mode 1 only target ones,
				// and any other mode neither.
				if (JBCPManager.SCAN_MODE == 2) {
					notifyNonTargetBeaconEvent(beaconEvent);
				}				
			}

			@Override
			public void onTargetBeaconEventDetection(BeaconEvent beaconEvent) {
				if (JBCPManager.SCAN_MODE == 1 || JBCPManager.SCAN_MODE == 2) {
					notifyTargetBeaconEvent(beaconEvent);
				}
			}
		};    
		// Set before start() so the first scan already uses the client's filter.
		this.beaconEventManager.setJBCPBeaconEventFilterAIDL(this.beaconEventFilterAIDL);
		this.beaconEventManager.start();
		
		this.notification("beacon scan was started");

		this.scanStarted = true;
		Log.i(TAG, "beacon scan started");
		
		// Always 0 here; the failure paths return earlier.
		return ret;
	}
	
    // beacon  stop  --------------------------------------------------------------------
	private void stopBeaconScan() {
    	// Beacon  stop---------------------------------
		if (this.beaconEventManager != null) {
			this.beaconEventManager.stop();
			this.beaconEventManager = null;
			Log.i(TAG, "beacon scan stopped");
		}

		// sendLog stop--------------------------------
		if (this.eventLog != null) {
			this.eventLog.stop();
			this.eventLog = null;
		}

		// Runs even when nothing was started, so the client is told of a stop in every case.
		this.notification("beacon scan was stopped");
		this.scanStarted = false;
    }    
    
    // Reloads the event definitions, restarting a running scan
    private boolean updateJsonEvent() {
    	boolean ret = false;

    	// JSONEvent
    	String events_json = Util.readFile(this.getApplicationContext(), DynamoDbAccess.EVENTS_DATA_FILE);
    	String events_json_d = Util.decrypt(events_json);
    	if (events_json_d != null) {

    		// A running scan is stopped before the events are replaced and started again only
    		// after a successful parse; a failed parse leaves it stopped.
    		boolean restartBeaconScan = false;
    		if (scanStarted) {
    			restartBeaconScan = true;
    			stopBeaconScan();
    		}
    		
    		if(eventManager.parseJsonEvents(events_json_d)){
		    	if(restartBeaconScan) {
		    		// The result code of the restart is ignored; the return value only reports the
		    		// parse.
		    		startBeaconScan();
		    	}
		    	ret = true;
    		}
    	}
    	return ret;
    }
    
    private JBCPServiceAIDL.Stub bleServiceStub = new JBCPServiceAIDL.Stub() {

    	@Override
    	public void setCallback(JBCPServiceCallbackAIDL callback) throws RemoteException {
    		
    		Util.logD(TAG,"setCallback()");
    		synchronized (lockObject) {
            	// The new callback is notified at once; notification then also takes the
            	// service-instance lock inside lockObject.
            	jbcpServiceCallback = callback;
            	notification("JBCPScanService was started");
			}
    	}
    	
    	@Override
    	public void removeCallback() throws RemoteException {
    		
    		Util.logD(TAG,"removeCallback()");
    		synchronized (lockObject) {
    			jbcpServiceCallback = null;
			}
    	}
    	
    	@Override
    	public void setScanParameter(JBCPServiceParameter parameter) throws RemoteException {
    		
    		Util.logD(TAG,"setParameter()");
    		setupScanParameter(parameter);
    	}
    	
		@Override
		public int startScan() throws RemoteException {
			
			Util.logD(TAG,"startScan()");
			
			int ret = 0;
			synchronized (lockObject) {
				
				// Calling startScan while a scan runs restarts it, picking up the current
				// parameters and event file.
				if (scanStarted) {
					stopBeaconScan();
				}
				ret = startBeaconScan();		
			}
			return ret;
		}

		@Override
		public void stopScan() throws RemoteException {
			
			Util.logD(TAG,"stopScan()");
			synchronized (lockObject) {
				stopBeaconScan();
			}
		}
		
		@Override
		public boolean updateEvent() throws RemoteException {

			Util.logD(TAG,"updateEvent()");
			synchronized (lockObject) {
				return updateJsonEvent();
			}
		}

		@Override
		public void sendActivationInfo(ActivationInfo activationInfo) throws RemoteException {

			synchronized (lockObject) {
				Activation a = Activation.initialize(getApplicationContext());
				a.aws_access_key_id = activationInfo.awsAccessKeyId;
				a.aws_secret_access_key = activationInfo.awsSecretAccessKey;
				a.aws_session_token = activationInfo.awsSessionToken;
				a.user_id = activationInfo.userId;
				a.kinesis_stream = activationInfo.kinesisStream;
				a.kinesis_hash = activationInfo.kinesisHash;
				a.requestToken = activationInfo.requestToken;
				a.secretToken = activationInfo.secretToken;

				Activation.setHostUrl(activationInfo.apiHostUrl);
			}

		}

		@Override
		public Location getLastLocation() {
			return GpsManager.getlastGpsLocation();
		}

		@Override
		public void setPartitionKey(String partitionKey) throws RemoteException {
			// Not under lockObject; the key is only read at the next startBeaconScan.
			JBCPScanService.this.partitionKey = partitionKey;
		}

		@Override
		public void setAdditionalLog(String additionalLog) throws RemoteException {
			// Under lockObject, so stopScan cannot null eventLog between the check and the call.
			synchronized (lockObject) {
				JBCPScanService.this.additionalLog = additionalLog;
				if (eventLog != null) {
					eventLog.setAdditionalLog(JBCPScanService.this.additionalLog);
				}
			}
		}

		@Override
		public void setBeaconEventFilter(JBCPBeaconEventFilterAIDL beaconEventFilter) throws RemoteException {

			Util.logD(TAG, "setBeaconFilter()");
			synchronized (lockObject) {
				beaconEventFilterAIDL = beaconEventFilter;
				if (beaconEventManager != null) {
					beaconEventManager.setJBCPBeaconEventFilterAIDL(beaconEventFilterAIDL);
				}
			}
		}
    };
    
	@Override
	public void onCreate() {
		super.onCreate();
		
		this.jbcpManager = JBCPManager.getManager();

		this.eventManager = new EventManager(new FireEventListener() {

			@Override
			public void onEvent(BeaconEvent beaconEvent, Event event) {

				// The firing is logged before the client callback, and logged even when no
				// callback is set. eventLog and the callback are read once, not under lockObject:
				// stopScan and onDestroy hold that lock while they wait for this timer pass to
				// end, and may clear them meanwhile.
				EventLog log = eventLog;
				if (log != null) {
					log.eventFireLog(beaconEvent, event);
				}

				// make callback method---------
				JSONObject eobj = event.makeHitEvent();
				if(eobj != null) {
					// The callback is read once into a local so a concurrent removeCallback cannot
					// turn it null between the check and the call.
					JBCPServiceCallbackAIDL callback = jbcpServiceCallback;
					if(callback != null) {
						try {
							Util.logV(TAG, eobj.toString());
							callback.onFireEvent(eobj.toString());
						} catch (RemoteException e) {
							Log.e(TAG, "fireEvent RemoteException", e);
							e.printStackTrace();
						}
					}
				}

			}
		});
		
		this.scanStarted = false;
		
		this.jbcpServiceCallback = null;
		
		this.beaconEventManager = null;

		// GPS --------------------------------------
		gpsManager = GpsManager.initGpsManager(getApplicationContext());
		// Uses the interval as it stands at creation; a value of 0 or less leaves GPS off for the
		// life of this service.
		if (JBCPManager.GPS_INTERVAL > 0) {

			gpsManager.start();	// GPS started ---------
		}

		additionalLog = null;
	}

	@Override
	public void onDestroy() {
		synchronized (lockObject) {
			if (this.gpsManager != null) {

				//   GPS stop --------------------------------
				this.gpsManager.stop();
				this.gpsManager = null;
			}
			// Runs after GPS stops, inside the same lock, so no binder call can start a scan in
			// between.
			stopBeaconScan();
		}
		Log.i(TAG, "JBCPScanService was stopped");		
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {

		Util.logD(TAG, "JBCPScanService onBind");
		return this.bleServiceStub;
	}

	@Override
	public boolean onUnbind(Intent intent) {

		Util.logD(TAG, "JBCPScanService onUnbind");
		super.onUnbind(intent);
		// false means onRebind is not called when a client binds again.
		return false;
	}
}
