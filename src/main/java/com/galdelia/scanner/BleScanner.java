/*
 * Turns raw Bluetooth LE advertisements into BeaconEvent objects and buffers them for a consumer.
 * createBleScanner picks one of two subclasses by SDK level. The subclass's scan callback passes
 * each advertisement to analyzeRawEvent and appends non-null results to receivedEvents under
 * lockObject. A consumer drains that buffer with clearAndGetEvents or discards it with
 * clearEvents; the callback fields and bluetoothAdapter are static, so every instance shares them.
 */
package com.galdelia.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;

import com.galdelia.JBCPManager;
import com.galdelia.service.BeaconEvent;
import com.galdelia.service.BeaconEventManager;
import com.galdelia.service.GpsManager;
import com.galdelia.util.Util;
import com.google.android.gms.ads.purchase.InAppPurchaseActivitya;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BleScanner{

    /**
     * Static and shared by every instance; each subclass constructor nulls its own callback and
     * start() replaces it.
     */
    protected static ScanCallback					scanCallback;
    protected static BluetoothAdapter.LeScanCallback	leScanCallback;
    protected static BluetoothAdapter             bluetoothAdapter;

    /**
     * A scan runs for START_SCAN_INTERVAL milliseconds (500) before it is stopped, then pauses
     * STOP_SCAN_INTERVAL milliseconds (1000) before the next one starts.
     */
    protected static final int START_SCAN_INTERVAL = 500;
    protected static final int STOP_SCAN_INTERVAL = 1000;

    protected ScanResultListener	scanResultListener;

    protected static final byte[] I_BEACON_ID = new byte[] { 0x4c, 0x00, 0x02, 0x15 };	/* iBeaconのID */

    protected List<BeaconEvent> receivedEvents = new ArrayList<BeaconEvent>();
    protected final Object lockObject = new Object();

    /**
     * Picks NewBleScanner when SDK_INT is at least InAppPurchaseActivitya.J, else OldBleScanner.
     * The listener is set after construction, and both scan cycles call it without a null check,
     * so it must not be null.
     */
    public static BleScanner createBleScanner(ScanResultListener listener){
        BleScanner bleScanner;
        if(android.os.Build.VERSION.SDK_INT >= InAppPurchaseActivitya.J){
            bleScanner = new NewBleScanner();
        }
        else{
            bleScanner = new OldBleScanner();
        }
        bleScanner.scanResultListener = listener;
        return bleScanner;
    }

    /**
     * Checked before each scan step and each result; returning false ends the scan cycle and makes
     * the callbacks ignore further results.
     */
    public interface ScanResultListener{
        boolean needContinue();
    }

    // start() 以前に必ず設定すること
    // 終了はstop()
    public abstract void start();
    public abstract void stop();

    /**
     * Returns null when rssi is 0, the record is too short, or the bytes at offsets 5, 6, 7 and
     * one further offset differ from I_BEACON_ID. Otherwise the UUID bytes become upper-case hex
     * split into five hyphenated groups, and major and minor are big-endian byte pairs; masking
     * with 255 makes bytes 0x01, 0xFF give 1*256+255 = 511 rather than a negative value.
     */
    protected BeaconEvent analyzeRawEvent(int rssi, byte[] scanRecord){
        BeaconEvent result = null;
        if(rssi != 0){
            String		uuid;
            if(scanRecord.length > InAppPurchaseActivitya.k
                    && scanRecord[5] == I_BEACON_ID[0] && scanRecord[6] == I_BEACON_ID[1]
                    && scanRecord[7] == I_BEACON_ID[2] && scanRecord[InAppPurchaseActivitya.A] == I_BEACON_ID[3]){
                String hexStr = Util.bin2hex(Arrays.copyOfRange(scanRecord, InAppPurchaseActivitya.C, InAppPurchaseActivitya.X)).toUpperCase();
                uuid = hexStr.substring(0, InAppPurchaseActivitya.A) + "-" + hexStr.substring(InAppPurchaseActivitya.A, InAppPurchaseActivitya.G) + "-" + hexStr.substring(InAppPurchaseActivitya.G, InAppPurchaseActivitya.B) + "-" + hexStr.substring(InAppPurchaseActivitya.B, InAppPurchaseActivitya.T) + "-" + hexStr.substring(InAppPurchaseActivitya.T, InAppPurchaseActivitya.O);

                int major = ((scanRecord[InAppPurchaseActivitya.X] & 255) * 256 + (scanRecord[InAppPurchaseActivitya.d] & 255));
                int minor = ((scanRecord[InAppPurchaseActivitya.i] & 255) * 256 + (scanRecord[InAppPurchaseActivitya.e] & 255));
                int txPower = scanRecord[InAppPurchaseActivitya.f];
                // A BASE_TX_POWER between -120 and -20 inclusive overrides the advertised power;
                // any other value leaves the advertised power in place.
                if(JBCPManager.BASE_TX_POWER <= -20 && JBCPManager.BASE_TX_POWER >= -120) txPower = JBCPManager.BASE_TX_POWER;

                BeaconEvent event = new BeaconEvent(uuid, major, minor);
                // Distance is 10^((txPower - rssi)/20); for txPower -59 and rssi -79 that is 10^1
                // = 10. The proximity signal is derived from this distance, and the event takes
                // the last GPS fix.
                event.distance = Math.pow(10d, (txPower - rssi) / 20.0);
                event.signal = BeaconEventManager.distanceToProximity(event.distance);
                event.power = txPower;
                event.rssi = rssi;
                event.setLocation(GpsManager.getlastGpsLocation());
                result = event;
            }
        }
        return result;
    }

    /**
     * Swaps in a fresh list under the lock and returns the old one, so the caller owns the
     * returned list while scan callbacks keep appending to the new one.
     */
    public List<BeaconEvent> clearAndGetEvents(){
        synchronized (lockObject){
            List<BeaconEvent> ret = receivedEvents;
            receivedEvents = new ArrayList<BeaconEvent>();
            return ret;
        }
    }

    /**
     * Empties the buffer in place under the same lock the callbacks use.
     */
    public void clearEvents(){
        synchronized (lockObject){
            receivedEvents.clear();
        }
    }
}
