/*
 * Runs the same on/off scan cycle as NewBleScanner, but with BluetoothAdapter's startLeScan and
 * stopLeScan and a LeScanCallback. Parsed beacons go into the shared buffer under lockObject.
 * stop() ends the cycle by nulling the adapter, which the scheduled task checks on each run.
 */
package com.galdelia.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.galdelia.service.BeaconEvent;
import com.galdelia.util.Util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class OldBleScanner extends BleScanner{
	private static final String TAG = "OldBleScanner";

	/**
	 * One worker thread, so steps of the scan cycle never overlap.
	 */
	private final ScheduledExecutorService scheduler =
			  Executors.newScheduledThreadPool(1);
	private boolean isScanning;
	private Runnable scanRunnable;

	protected OldBleScanner(){
		super();
		leScanCallback = null;
		isScanning = false;
	}

	@Override
	public synchronized void start() {
		Util.logD(TAG, "start()");
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Each advertisement is parsed only while needContinue() is true, and matches are appended
		// under lockObject.
		leScanCallback = new BluetoothAdapter.LeScanCallback(){
			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				if(scanResultListener.needContinue()){
					BeaconEvent event = analyzeRawEvent(rssi, scanRecord);
					if(event != null){
						synchronized(lockObject){
							receivedEvents.add(event);
						}
					}
				}
			}
		};
		scanRunnable =
				  new Runnable() {
					  @Override
					  public void run() {
						  // Same cycle as NewBleScanner, under the same kind of lock. It ends when
						  // needContinue() is false, stop() has nulled bluetoothAdapter or a later
						  // start() has replaced scanRunnable.
						  synchronized (OldBleScanner.this) {
							  if(scanResultListener.needContinue() && bluetoothAdapter != null && this == scanRunnable){
								  if (isScanning) {
									  bluetoothAdapter.stopLeScan(leScanCallback);
									  scheduler.schedule(this, STOP_SCAN_INTERVAL, TimeUnit.MILLISECONDS);
								  } else {
									  bluetoothAdapter.startLeScan(leScanCallback);
									  scheduler.schedule(this, START_SCAN_INTERVAL, TimeUnit.MILLISECONDS);
								  }
								  isScanning = !isScanning;
							  }
						  }
					  }
				  };
		// Runs at once; when isScanning is false the first step starts a scan.
		scheduler.schedule(scanRunnable, 0, TimeUnit.MICROSECONDS);
	}

	/**
	 * Calls stopLeScan only while a scan is running, then nulls the adapter, which is the check
	 * that ends the cycle; the adapter field is static, so this also clears it for any other
	 * scanner instance.
	 */
	@Override
	public synchronized void stop() {
		Util.logD(TAG, "stop()");
		if(bluetoothAdapter != null && isScanning){
			bluetoothAdapter.stopLeScan(leScanCallback);
			isScanning = false;
		}
		bluetoothAdapter = null;
	}
}
