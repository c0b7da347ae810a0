/*
 * Tracks the device location through each provider that is enabled when start() runs, giving every
 * provider its own HandlerThread whose looper receives the updates. The newest fix from any
 * provider is stored in the shared singleton and read through getlastGpsLocation(). initGpsManager
 * must run before start(), since start and the listeners reach everything through the static
 * instance, and start reads its interval (seconds, times 1000) and distance from JBCPManager.
 * stop() posts a remove-updates message to each listener thread, which quits its own looper, and
 * then joins the threads.
 */
package com.galdelia.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galdelia.JBCPManager;
import com.galdelia.util.Util;
import com.google.android.gms.ads.purchase.InAppPurchaseActivitya;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * GPS location tracking
 */
public class GpsManager
{
	private static final String TAG = "GpsManager";

	private Context context;
	public LocationManager locationManager;

	// singleton instance
	private static GpsManager gpsManager = null;
	/**
	 * Null until start() and again after stop(); stop() treats null or empty as nothing running.
	 */
	private ArrayList<GpsListner>listnerThreads;

	private int minUpdateTime;
	private int minUpdateDistance;

	private Location lastGpsLocation;
	private boolean isStopping;

	// constructor
	private GpsManager(Context context) {

		this.context = context;
		this.locationManager = null;

		this.listnerThreads = null;
		// Defaults of 10000 ms and 20 metres; start() overwrites both from JBCPManager before any
		// listener is created.
		this.minUpdateTime = 10000;
		this.minUpdateDistance = 20;

		this.lastGpsLocation = null;

		this.isStopping = false;

	}

	/**
	 * Null when no instance exists yet or no fix has arrived since it was created.
	 */
	public static Location getlastGpsLocation() {
		if (gpsManager == null) {
			return null;
		}

		return gpsManager.lastGpsLocation;
	}

	// instance initialize
	public static GpsManager initGpsManager(Context context) {

		// The context of the first call is kept; later calls return the same instance and ignore
		// their argument.
		if (gpsManager == null) {
			gpsManager = new GpsManager(context);
		}
		return gpsManager;
	}

	/**
	 * Called from every listener thread; the last fix to arrive wins, whichever provider sent it.
	 */
	public synchronized void onLocationchanged(Location location) {
		gpsManager.lastGpsLocation = location;
	}

	// GPS start: one listener thread per enabled provider
	public void start() {

		//  started thread-----------------------
		gpsManager.isStopping = false;
		// GPS_INTERVAL is in seconds, so a value of 10 gives 10000 ms between updates.
		gpsManager.minUpdateTime = JBCPManager.GPS_INTERVAL * 1000;
		gpsManager.minUpdateDistance = JBCPManager.GPS_DISTANCE;

		gpsManager.locationManager = (LocationManager) gpsManager.context.getSystemService(Context.LOCATION_SERVICE);
		// true limits this to enabled providers, so a provider enabled later gets no listener
		// until start() runs again.
		List<String> providers = gpsManager.locationManager.getProviders(true);

		gpsManager.listnerThreads = new ArrayList<GpsListner>();
		for (int i = 0; i < providers.size(); i++) {
			String provider = providers.get(i);
			GpsListner listner = gpsManager.new GpsListner(provider);
			listner.start();
			gpsManager.listnerThreads.add(listner);
		}

		Util.logD(TAG, "started");
	}

	// GPS stop
	public void stop() {

		if (gpsManager == null || gpsManager.listnerThreads == null || gpsManager.listnerThreads.size() < 1) {
			return;
		}

		// Set before the listeners are told to stop, so a fix delivered in the meantime is dropped
		// in onLocationChanged.
		gpsManager.isStopping = true;
		//  stop thread -----------------------------------
		for (GpsListner listener : gpsManager.listnerThreads) {
			// stopListner blocks until the thread has created its handler, so the message cannot
			// be lost for a thread that has not reached run() yet.
			listener.stopListner();
		}
		//  join thread --------------------------------------
		for (GpsListner listener : gpsManager.listnerThreads) {
			try {
				// Returns once the thread's looper has quit after the remove-updates message, or
				// once run() has returned without looping.
				listener.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		gpsManager.listnerThreads = null;
		Util.logD(TAG, "stoped");
		Log.i("JBCPService", "GpsListner was stopped");
	}

	//GpsListner implements LocationListner  ---------------------------------------
	private class GpsListner extends HandlerThread implements LocationListener {

		private static final String TAG = "GpsListner";

		private Handler listnerHandler;
		private String provider;

		private GpsListner(String provider) {
			super(provider);
			Util.logD(TAG, "GpsListner(" + provider + ")");
			Log.i("JBCPService", "GpsListner(" + provider + ") was started");
			this.provider = provider;
		}

		/**
		 * Runs removeUpdates on the listener's own thread. listnerHandler is only created in
		 * run(), so this first waits for the thread to reach that point.
		 */
		private synchronized void stopListner() {
			while (listnerHandler == null) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Message msg = new Message();
			msg.what = 900; // remove-updates message
			// The handler class is static, so the listener travels in the message for
			// removeUpdates.
			msg.obj = this;
			listnerHandler.sendMessage(msg);
		}

		@Override
		public void onLocationChanged(Location location) {

			if (gpsManager.isStopping) {
				return;
			}
			Util.logD(TAG, "onLocationChanged(" + provider + ")");

			String longitude = String.valueOf(location.getLongitude());
			String latitude = String.valueOf(location.getLatitude());
			String time = new Date(location.getTime()).toString();

			String message = "LocationChanged:" +time +":" +latitude +"," +longitude;
			Log.i(TAG, message);
			Util.logD(TAG, message);

			gpsManager.onLocationchanged(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
			return;
		}

		@Override
		public void onProviderEnabled(String provider) {
			return;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			return;
		}

		@Override
		public void run() {

			Util.logD(TAG, "run(" + provider + ")");
			// The looper must exist before the Handler is created, because the Handler binds to
			// this thread's looper.
			Looper.prepare();
			synchronized (this) {
				listnerHandler = new GpsListnerHandler();
				// Wakes stopListner, which may be waiting for this handler.
				notifyAll();
			}
			// Below the SDK level held in InAppPurchaseActivitya.Q no runtime check is made;
			// otherwise fine or coarse permission is enough. Without either, run() returns and the
			// thread ends with no updates.
			if (Build.VERSION.SDK_INT < InAppPurchaseActivitya.Q ||
					gpsManager.context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
					gpsManager.context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

				// Passing this thread's looper makes onLocationChanged run here; loop() blocks
				// until the handler quits it.
				GpsManager.this.locationManager.requestLocationUpdates(this.provider, GpsManager.this.minUpdateTime, GpsManager.this.minUpdateDistance, this, Looper.myLooper());
				Looper.loop();
			}
		}
	}

	// ----------------------------------------------------------------------
	private static class GpsListnerHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			GpsListner gpsListner = (GpsListner) msg.obj;
			switch (msg.what) {

				case 900: // remove-updates message -------------------
					if (gpsManager.locationManager != null) {
						try {

							// Without location permission removeUpdates is skipped, but the looper
							// is still quit below.
							if (Build.VERSION.SDK_INT < InAppPurchaseActivitya.Q ||
									gpsManager.context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
									gpsManager.context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
								gpsManager.locationManager.removeUpdates(gpsListner);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Runs on the listener's own thread, so this ends its Looper.loop() in run()
					// and lets join() in stop() return.
					Looper.myLooper().quit();	// Jump out of Looper.loop();-------------
					break;

				default:
					break;
			}
		}
	}
}
