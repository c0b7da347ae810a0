/*
 * Holds static lookup tables that the static initializer fills once: endpoint strings for each
 * environment, and integer dp dimensions keyed by number in five tables. getUrl picks the DEV or
 * PRODUCTION map through Environment.isDev() and reads one key from it. getDimensionForDensity
 * picks a table from GalveraDevice.getScreenSize() and falls back to defaultDimens.
 * scaledDipToPixels feeds that lookup into a dp-to-pixel conversion that uses the display metrics
 * of ActivityTracker's current activity, and dipToPixels converts a plain dp amount the same way.
 */
package com.galvera.Galvera.config;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;

import com.galvera.Galvera.communication.ActivityTracker;
import com.galvera.Galvera.device.GalveraDevice;
import com.google.android.gms.ads.purchase.InAppPurchaseActivitya;

import java.util.HashMap;

public final class EnvironmentConfig {
	
	/**
	 * Each table maps an integer key to a dp value. midLowDensityDimens is built with its own
	 * values, and the other three tables are clones of defaultDimens.
	 */
	private static SparseArray<Number> lowDensityDimens = null;
	private static SparseArray<Number> midLowDensityDimens = null;
	private static SparseArray<Number> midHighDensityDimens = null;
	private static SparseArray<Number> highDensityDimens = null;
	private static SparseArray<Number> defaultDimens = null;

	private static HashMap<String, String> productionUrls = null;
	private static HashMap<String, String> devUrls = null;
	
	/**
	 * Maps an environment type to its string map. getUrl returns null when the type has no entry
	 * here.
	 */
	private static HashMap<Environment.Type, HashMap<String, String>> urlsByEnvironment = null;

	static {
		// This map must exist before the two blocks below put their maps into it. Every null check
		// in this initializer passes, because the field initializers above run first in textual
		// order and set each field to null.
		urlsByEnvironment = new HashMap<Environment.Type, HashMap<String,String>>();
		
		if (productionUrls == null) {
			productionUrls = new HashMap<String, String>();
			// Both maps carry the same twelve keys. A key missing from the chosen map makes getUrl
			// return null; it does not look in the other environment's map.
			productionUrls.put("kGalveraBaseWebUrlKey", "https://m.videoportal.example");
			productionUrls.put("kGalveraDefaultPathKey", "/feed");
			productionUrls.put("kGalveraFacebookAppId", "YOUR_FACEBOOK_APP_ID");
			productionUrls.put("kGalveraSocnetURLKey", "https://videoportal.example/apiv2/auth/connect");
			productionUrls.put("kGalveraAppAPIURLKey", "https://videoportal.example/");
			productionUrls.put("kGalveraAPIURLKey", "https://api.videoportal.example/");
			productionUrls.put("kGalveraAccessTokenURLKey", "https://videoportal.example/apiv2/auth/oauth/access_token");
			productionUrls.put("kGalveraAuthURLKey", "https://m.videoportal.example/newconnect");
			productionUrls.put("kGalveraTosURLKey", "https://videoportal.example/terms-of-service");
			productionUrls.put("kGalveraPrivacyPolicyURLKey", "https://videoportal.example/privacy-policy");
			productionUrls.put("kGalveraAnalyticsBaseWebUrlKey", "https://videoportal.example");
			productionUrls.put("kGalveraLoginDomainKey", "videoportal.example");
			urlsByEnvironment.put(Environment.Type.PRODUCTION, productionUrls);
		}
		
		if (devUrls == null) {
			devUrls = new HashMap<String, String>();
			devUrls.put("kGalveraBaseWebUrlKey", "https://m.videoportal.example");
			devUrls.put("kGalveraDefaultPathKey", "/feed");
			devUrls.put("kGalveraFacebookAppId", "YOUR_FACEBOOK_APP_ID");
			devUrls.put("kGalveraSocnetURLKey", "https://videoportal.example/apiv2/auth/connect");
			devUrls.put("kGalveraAppAPIURLKey", "https://videoportal.example/");
			devUrls.put("kGalveraAPIURLKey", "https://api.videoportal.example/");
			devUrls.put("kGalveraAccessTokenURLKey", "https://videoportal.example/apiv2/auth/oauth/access_token");
			devUrls.put("kGalveraAuthURLKey", "https://m.videoportal.example/newconnect");
			devUrls.put("kGalveraTosURLKey", "https://videoportal.example/terms-of-service");
			devUrls.put("kGalveraPrivacyPolicyURLKey", "https://videoportal.example/privacy-policy");
			devUrls.put("kGalveraAnalyticsBaseWebUrlKey", "https://videoportal.example");
			devUrls.put("kGalveraLoginDomainKey", "videoportal.example");
			urlsByEnvironment.put(Environment.Type.DEV, devUrls);
		}
		
		if (defaultDimens == null) {
			// This table must be filled before the clones below, because SparseArray.clone copies
			// only the entries present at that moment.
			defaultDimens = new SparseArray<Number>();
			defaultDimens.put(1, InAppPurchaseActivitya.b);
			defaultDimens.put(2001, InAppPurchaseActivitya.l);
			defaultDimens.put(2002, InAppPurchaseActivitya.t);
			defaultDimens.put(4003, InAppPurchaseActivitya.b);
			defaultDimens.put(7001, 365);
		}
		
		if (lowDensityDimens == null) {
			lowDensityDimens = defaultDimens.clone();
		}
		
		if (midLowDensityDimens == null) {
			// Key 7001 is 296 here, against 365 in defaultDimens and its clones.
			midLowDensityDimens = new SparseArray<Number>();
			midLowDensityDimens.put(1, InAppPurchaseActivitya.b);
			midLowDensityDimens.put(2001, InAppPurchaseActivitya.e);
			midLowDensityDimens.put(2002, InAppPurchaseActivitya.p);
			midLowDensityDimens.put(4003, InAppPurchaseActivitya.Y);
			midLowDensityDimens.put(7001, 296);
		}
		
		if (midHighDensityDimens == null) {
			midHighDensityDimens = defaultDimens.clone();
		}
		
		if (highDensityDimens == null) {
			highDensityDimens = defaultDimens.clone();
		}
	}

	/**
	 * The table is picked by GalveraDevice.getScreenSize() in bands: up to 3.7, above 3.7 and
	 * below 5.0, 5.0 up to 7.3, and 7.3 or more. For example, key 7001 gives 296 at 4.5 and 365 at
	 * 6.0.
	 */
	public static int getDimensionForDensity(int key) {
		SparseArray<Number> densityBasedValues = null;
		double density = GalveraDevice.getScreenSize();
		if (density <= 3.7) {
			densityBasedValues = lowDensityDimens;
		} else if (density > 3.7 && density < 5.0) {
			densityBasedValues = midLowDensityDimens;
		} else if (density >= 5.0 && density < 7.3) {
			densityBasedValues = midHighDensityDimens;
		} else if (density >= 7.3) {
			densityBasedValues = highDensityDimens;
		}
		// A key absent from the chosen table is read from defaultDimens. All five tables hold the
		// same five keys: 1, 2001, 2002, 4003 and 7001.
		if (densityBasedValues.get(key) == null) {
			return defaultDimens.get(key).intValue();
		} else {
			return densityBasedValues.get(key).intValue();
		}
	}
		
	/**
	 * The argument is a table key, not a dp amount. It is looked up through
	 * getDimensionForDensity, and the result is converted to pixels and truncated. For example,
	 * key 7001 at screen size 6.0 gives 365 dp, which is 730 px at density 2.0. Returns 0 when
	 * there is no current activity.
	 */
	public static int scaledDipToPixels(int dip) {
		int pixels = 0;
		DisplayMetrics metrics = new DisplayMetrics();
		Activity activity = ActivityTracker.getCurrentActivity();
		if (activity != null) {
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			pixels = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getDimensionForDensity(dip), metrics));
		}
		return pixels;
	}

	/**
	 * Converts a dp amount directly to pixels, truncating; for example, 10 dp at density 1.5 gives
	 * 15 px. Returns 0 when ActivityTracker has no current activity.
	 */
	public static int dipToPixels(int dip) {
		int pixels = 0;
		DisplayMetrics metrics = new DisplayMetrics();
		Activity activity = ActivityTracker.getCurrentActivity();
		if (activity != null) {
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			pixels = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics));
		}
		return pixels;
	}
	
	/**
	 * Uses the DEV map when Environment.isDev() is true and PRODUCTION otherwise. Returns null
	 * when that environment has no map or its map lacks the key.
	 */
	public static String getUrl(String key) {
		Environment.Type environment = Environment.Type.PRODUCTION;
		
		if (Environment.isDev()) {
			environment = Environment.Type.DEV;
		}
		
		String url = null;
		HashMap<String, String> urls = null;
		
		if (urlsByEnvironment != null && urlsByEnvironment.containsKey(environment)) {
			urls = urlsByEnvironment.get(environment);
		}
		if (urls != null && urls.containsKey(key)) {
			url = urls.get(key);
		}
		
		return url;
	}
	
	/**
	 * Each call builds a new Handler on the main looper, so runnables posted to it run on the UI
	 * thread whichever thread made the Handler.
	 */
	public static Handler createMainHandler() {
		return new Handler(Looper.getMainLooper());
	}

}
