package com.google.android.gms.ads.purchase;

/**
 * The numbers that the beacon SDK and the video controls share.
 */
public class InAppPurchaseActivitya {

    /** Region 1 (enter) of a beacon event, and the event count above which events are spaced out. */
    public static final int a = 1;
    /** Dimension of keys 1 and 4003 in the default table. */
    public static final int b = 12;
    /** Dimension of key 2001 in the default table. */
    public static final int l = 36;
    /** Dimension of key 2002 in the default table. */
    public static final int t = 24;
    /** Dimension of key 2001 in the mid-low density table. */
    public static final int e = 28;
    /** Dimension of key 2002 in the mid-low density table. */
    public static final int p = 20;
    /** Dimension of key 4003 in the mid-low density table. */
    public static final int Y = 10;

    // iBeacon advertisement: 4C 00 02 15 at bytes 5 to 8, UUID in bytes 9 to 24, major in 25 and 26,
    // minor in 27 and 28, measured power in 29; the UUID's text is split 8-4-4-4-12.
    /** Index of the last byte read (measured power), and the default GPS interval in milliseconds. */
    public static final int k = 29;
    /** Last byte of the iBeacon prefix; View.GONE; Pattern.MULTILINE; end of the UUID's first group. */
    public static final int A = 8;
    /** First byte of the UUID. */
    public static final int C = 9;
    /** End of the UUID's bytes, and the major's high byte. */
    public static final int X = 25;
    /** The major's low byte. */
    public static final int d = 26;
    /** The minor's high byte. */
    public static final int i = 27;
    /** The measured power's byte. */
    public static final int f = 29;
    /** End of the UUID's second group; RelativeLayout.ALIGN_PARENT_BOTTOM. */
    public static final int G = 12;
    /** End of the UUID's third group. */
    public static final int B = 16;
    /** End of the UUID's fourth group. */
    public static final int T = 20;
    /** End of the UUID's text. */
    public static final int O = 32;

    /** RelativeLayout.CENTER_IN_PARENT. */
    public static final int H = 13;

    /** Build.VERSION_CODES.M: runtime permissions. */
    public static final int Q = 23;
    /** Build.VERSION_CODES.LOLLIPOP: BluetoothLeScanner. */
    public static final int J = 21;
    /** Build.VERSION_CODES.JELLY_BEAN_MR2: face cam and microphone recording. */
    public static final int L = 18;

    /** Default GPS distance in metres. */
    public static final int D = 0;
    /** Request code of the share page. */
    public static final int M = 1;

    /** Loads this class, so that its numbers are set before the caller's code runs. */
    public static void a() {
    }
}
