/*
 * Runs a repeating on/off scan with the BluetoothLeScanner API. start() builds low-latency
 * settings and a result callback, then schedules a task that alternately starts scanning for
 * START_SCAN_INTERVAL and stops for STOP_SCAN_INTERVAL. Results pass through analyzeRawEvent into
 * the shared buffer. stop() halts the scan and nulls the scanner, so the pending task ends on its
 * next run.
 */
package com.galdelia.scanner;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.galdelia.service.BeaconEvent;
import com.galdelia.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
class NewBleScanner extends BleScanner{
	private static final String TAG = "NewBleScanner";

	/**
	 * This field hides BleScanner's static bluetoothAdapter, so the adapter set here belongs to
	 * this instance alone.
	 */
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothLeScanner    bluetoothLeScanner;
	/**
	 * One worker thread, so steps of the scan cycle never overlap.
	 */
	private final ScheduledExecutorService scheduler =
			  Executors.newScheduledThreadPool(1);
	/**
	 * Flipped after each start or stop step; stop() resets it so the next start() begins by
	 * starting a scan.
	 */
	private boolean isScanning;
	private Runnable scanRunnable;

	protected NewBleScanner(){
		super();
		bluetoothLeScanner = null;
		scanCallback = null;
		isScanning = false;
	}

	@Override
	public synchronized void start() {
		Util.logD(TAG, "start()");

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

		// An empty filter list lets every advertisement reach the callback, and analyzeRawEvent
		// does the filtering.
		final List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
		ScanSettings.Builder builder = new ScanSettings.Builder();
		builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
		final ScanSettings scanSettings = builder.build();

		scanCallback =
				new ScanCallback() {
					@Override
					public void onScanFailed(int errorCode) {
						super.onScanFailed(errorCode);
					}
					@Override
					public void onScanResult(int callbackType, ScanResult result) {
						// Drops results while needContinue() is false or when the result or its
						// record is null; events are added under lockObject so they cannot
						// interleave with clearAndGetEvents.
						if(scanResultListener.needContinue() && result != null && result.getScanRecord() != null) {
							BeaconEvent event = analyzeRawEvent(result.getRssi(), result.getScanRecord().getBytes());
							if(event != null){
								synchronized (lockObject){
									receivedEvents.add(event);
								}
							}
						}
					}
		};
		// Alternates stopScan and startScan, rescheduling itself each time. The cycle ends once
		// needContinue() is false, stop() has nulled bluetoothLeScanner or a later start() has
		// replaced scanRunnable; it runs under the scanner's lock, which stop() takes too.
		scanRunnable =
				  new Runnable() {
					  @Override
					  public void run() {
						  synchronized (NewBleScanner.this) {
							  if(scanResultListener.needContinue() && bluetoothLeScanner != null && this == scanRunnable){
								  if (isScanning) {
									  bluetoothLeScanner.stopScan(scanCallback);
									  scheduler.schedule(this, STOP_SCAN_INTERVAL, TimeUnit.MILLISECONDS);
								  } else {
									  bluetoothLeScanner.startScan(scanFilters, scanSettings, scanCallback);
									  scheduler.schedule(this, START_SCAN_INTERVAL, TimeUnit.MILLISECONDS);
								  }
								  isScanning = !isScanning;
							  }
						  }
					  }
				  };
		// Runs at once; when isScanning is false, as after construction or stop(), the first step
		// starts a scan.
		scheduler.schedule(scanRunnable, 0, TimeUnit.MICROSECONDS);
	}

	/**
	 * Stops the scan and flushes pending results to the callback, then nulls the scanner so the
	 * scheduled task ends at its next check; it holds the same lock as that task, so it never runs
	 * in the middle of a step.
	 */
	@Override
	public synchronized void stop() {
		Util.logD(TAG, "stop()");
		if(bluetoothLeScanner != null){
			bluetoothLeScanner.stopScan(scanCallback);
			bluetoothLeScanner.flushPendingScanResults(scanCallback);
		}
		isScanning = false;
		bluetoothLeScanner = null;
		bluetoothAdapter = null;
	}
}
