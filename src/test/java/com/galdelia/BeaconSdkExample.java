/*
 * Runs the beacon SDK from sign-in to a custom log and prints each step instead of asserting. It
 * signs in with getManager, publishes two event definitions and downloads them with
 * startUpdateEvents, then scans while delivering simulated advertisements until the fire listener
 * reports an event, and finally sends a custom log and waits for it to appear in Kinesis.
 */
package com.galdelia;

import static com.galdelia.SdkTestSupport.*;

import android.app.Application;

import com.galdelia.service.BeaconEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example of the beacon SDK, run under Robolectric with the stand-ins of stubs/:
 * bash stubs/run.sh mvn -q test -Dtest=BeaconSdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconSdkExample {

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    @Test
    public void run() throws Exception {
        Application app = prepare();
        JBCPManager manager = JBCPManager.getManager(app, TOKEN, SECRET, null);
        print("initialised, device " + manager.getDeviceIdentifier());

        // Unix seconds, so each run's control record has a newer stamp than the run before.
        int version = (int) (System.currentTimeMillis() / 1000);
        putControl(version, null);
        putEvents(version, "[" + event(1, 2, 1) + "," + event(2, 3, 2) + "]");
        print("two event definitions put in DynamoDB");
        // One-element arrays let the listeners hand a result to the test thread, which assigning a
        // captured local could not.
        final boolean[] updated = new boolean[1];
        manager.setUpdateEventsListener(new UpdateEventsListener() {
            @Override
            public void onProgress(int max, int value) {
                print("update progress " + max + "/" + value);
            }

            @Override
            public void onFinished(JBCPException exception) {
                // onFinished receives an exception object on success too; its code is then 0, as
                // JBCPManagerTest asserts.
                print("update finished, code " + exception.getCode());
                updated[0] = true;
            }
        });
        manager.startUpdateEvents();
        await("update", 20000, () -> updated[0]);
        print("stored definitions for beacons " + manager.getLatestBeaconEventMap().keySet());

        // SCAN_MODE is static; it is set to 2 for this scan and put back to 0 at the end, so later
        // tests see the default.
        JBCPManager.SCAN_MODE = 2;
        final JSONObject[] fired = new JSONObject[1];
        manager.setFireEventListener(event -> {
            print("FireEventListener: " + event);
            fired[0] = event;
        });
        manager.setBeaconEventListener(new BeaconEventListener() {
            @Override
            public void targetBeaconDetected(BeaconEvent event) {
                print("targetBeaconDetected: " + event.getKey() + " " + event.strSignal());
            }

            @Override
            public void nonTargetBeaconDetected(BeaconEvent event) {
                print("nonTargetBeaconDetected: " + event.getKey());
            }
        });
        manager.setServiceNotificationListener(message -> print("ServiceNotificationListener: " + message));
        manager.setLogEventListener(new LogEventListener() {
            @Override
            public void onLogSend() {
                print("LogEventListener: logs sent");
            }

            @Override
            public void onLogError(Exception e) {
                print("LogEventListener: " + e);
            }
        });
        serveScanService(app);
        manager.startScan();
        print("scan started");

        long end = System.currentTimeMillis() + 20000;
        // Each round delivers minor 2, the minor that fires event 1 in ScanTest with the same
        // first definition, and minor 99; after 20 s the example goes on even if nothing fired.
        while (fired[0] == null && System.currentTimeMillis() < end) {
            deliver(2, -65);
            deliver(99, -70);
            step();
            step();
        }
        // The version in the text makes the record match only this run, not logs left by earlier
        // runs.
        String text = "example custom log " + version;
        manager.customLog(text);
        print("custom log sent");
        for (JSONObject record : awaitRecords("custom log", r -> text.equals(r.optString("option")))) {
            print("in Kinesis: " + record);
        }
        manager.stopScan();
        step();
        print("stopped");
        JBCPManager.SCAN_MODE = 0;
    }
}
