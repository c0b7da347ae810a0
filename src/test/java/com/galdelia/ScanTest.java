/*
 * Tests scanning through the bound scan service: startScan, stopScan, their error codes, the
 * beacon filter, measured power, the location fix and the GPS listener's stop. setUp signs in,
 * serves the scan service and registers listeners that append to synchronized lists, which the
 * tests then poll. storeEvents must run before startScan; it stores one definition, which fires
 * event 1 when minor 2 is delivered. tearDown stops the service if the manager has a context and
 * resets the static SCAN_MODE and BASE_TX_POWER, so values set by one test do not carry into the
 * next.
 */
package com.galdelia;

import static com.galdelia.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.galdelia.service.BeaconEvent;
import com.galdelia.service.GpsManager;
import com.galdelia.service.JBCPScanService;
import com.galdelia.util.UtilMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Scanning and events through the bound scan service. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    private Application app;
    private JBCPManager manager;
    /**
     * Listener callbacks and the test thread both touch these lists; synchronizedList makes each
     * add, get and toString atomic.
     */
    private final List<JSONObject> fired = Collections.synchronizedList(new ArrayList<>());
    private final List<BeaconEvent> targets = Collections.synchronizedList(new ArrayList<>());
    private final List<BeaconEvent> others = Collections.synchronizedList(new ArrayList<>());
    private final List<String> notices = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        app = prepare();
        manager = JBCPManager.getManager(app, TOKEN, SECRET, null);
        serveScanService(app);
        manager.setFireEventListener(fired::add);
        manager.setServiceNotificationListener(notices::add);
        manager.setBeaconEventListener(new BeaconEventListener() {
            @Override
            public void targetBeaconDetected(BeaconEvent event) {
                targets.add(event);
            }

            @Override
            public void nonTargetBeaconDetected(BeaconEvent event) {
                others.add(event);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        if (manager.context != null) {
            manager.stopJbcpService();
        }
        JBCPManager.SCAN_MODE = 0;
        JBCPManager.BASE_TX_POWER = 0;
    }

    private void storeEvents() throws Exception {
        int version = (int) (System.currentTimeMillis() / 1000);
        putControl(version, null);
        putEvents(version, "[" + event(1, 2, 1) + "]");
        final JBCPException[] done = new JBCPException[1];
        manager.setUpdateEventsListener(new UpdateEventsListener() {
            @Override
            public void onProgress(int max, int value) {
            }

            @Override
            public void onFinished(JBCPException exception) {
                done[0] = exception;
            }
        });
        manager.startUpdateEvents();
        await("events", 20000, () -> done[0] != null);
        // Checked here so a failed update stops the test before any scan starts.
        assertEquals(0, done[0].getCode());
    }


    private void scanUntil(String what, int minor, java.util.function.BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each round, so a timeout fails with a message naming
            // what was awaited; each round delivers the minor at an rssi of -65 and steps twice.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            deliver(minor, -65);
            step();
            step();
        }
    }

    private static void assertNoScanFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // scanning() must stay false at every step for the whole period.
            assertFalse(scanning());
            step();
        }
    }

    @Test
    public void startScanFiresTheEventAndReportsTheBeacons() throws Exception {
        storeEvents();
        JBCPManager.SCAN_MODE = 2;
        // The nanoTime stamp makes the extra log and key unique to this run, so only its own fire
        // logs match below.
        String extra = "scan test " + System.nanoTime();
        manager.setAdditonalLog(extra);
        manager.setPartitionKey("key " + extra);
        manager.startScan();
        scanUntil("fire", 2, () -> !fired.isEmpty());
        JSONObject hit = fired.get(0);
        assertEquals(1, hit.getInt("event_id"));
        assertEquals("event 1", hit.getJSONObject("action_data").getString("message"));
        assertTrue(hit.has("triggers"));
        assertEquals(2, targets.get(0).minor);
        // Minor 77 matches no stored definition and is reported as non-target.
        scanUntil("non-target", 77, () -> !others.isEmpty());
        assertEquals(77, others.get(0).minor);
        assertTrue(notices.toString(), notices.contains("beacon scan was started"));
        for (JSONObject log : awaitRecords("fire log", r -> r.optInt("type") == 1 && extra.equals(r.optString("option")))) {
            // Fire logs, type 1, carry the additional log in option and the partition key in _key.
            assertEquals("key " + extra, log.getString("_key"));
        }
    }

    @Test
    public void startScanRefusesWithoutEventsOrBluetooth() throws Exception {
        // Without stored events startScan gives 1001, the same code as a call before getManager;
        // with events but Bluetooth off it gives 1006.
        assertEquals(1001, code(manager::startScan));
        storeEvents();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(1006, code(manager::startScan));
    }

    @Test
    public void aStartThatFailsIsReportedAndReleasesLaterCalls() throws Exception {
        storeEvents();
        // The bind needs the calling thread's Looper: from a thread without one, setup fails.
        int[] failed = new int[1];
        // join makes the thread's write to failed visible here.
        Thread noLooper = new Thread(() -> failed[0] = code(manager::startScan));
        noLooper.start();
        noLooper.join();
        assertEquals(1007, failed[0]);

        // The manager still holds events, but the service finds no event file.
        app.deleteFile("jbcp_events_data");
        manager.startScan();
        // The failure arrives as a START_SCAN_FAILED notice, and another startScan afterwards
        // returns 1007.
        await("the failure notice", 10000, () -> notices.contains(UtilMessage.START_SCAN_FAILED.getString()));
        assertEquals(1007, code(manager::startScan));
    }

    @Test
    public void stopScanStopsTheServiceThatStartScanStarted() throws Exception {
        storeEvents();
        manager.startScan();
        await("scan", 10000, () -> scanning());
        manager.stopScan();
        assertTrue(notices.contains("JBCPScanService was stopped"));
        // One unbound connection after stopScan shows that it unbinds; the count is cumulative,
        // hence 2 after the second stop.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertNoScanFor(2000);

        notices.clear();
        // startJbcpService binds and starts the service without starting a scan.
        manager.startJbcpService();
        await("bind", 5000, () -> notices.contains("JBCPScanService was started"));
        assertNoScanFor(2000);
        manager.stopJbcpService();
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());

        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, JBCPScanService.class);
        // isServiceRunning looks for JBCPScanService among the ActivityManager's running services:
        // false while none is listed, true once the shadow lists it.
        assertFalse(manager.isServiceRunning());
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        assertTrue(manager.isServiceRunning());
    }

    @Test
    public void theFilterAndTheMeasuredPowerShapeWhatTheScanReports() throws Exception {
        storeEvents();
        JBCPManager.SCAN_MODE = 2;
        // The filter drops minor 2, so it neither fires event 1 nor reaches targetBeaconDetected,
        // while minor 77 still reaches nonTargetBeaconDetected.
        manager.setBeaconEventFilter(event -> event.minor != 2);
        manager.setMeasuredPower(-45);
        manager.startScan();
        scanUntil("non-target", 77, () -> !others.isEmpty());
        // Twelve rounds of minor 2 still yield no fire and no target.
        for (int i = 0; i < 12; i++) {
            deliver(2, -65);
            step();
        }
        assertTrue(fired.isEmpty());
        assertTrue(targets.isEmpty());
        // -45 replaces the advertised -59: an rssi of -65 lies 10^(20/20) = 10 m away.
        assertEquals(10.0, others.get(0).distance, 0.5);
    }

    @Test
    public void getLastLocationOnManagerGivesTheServiceFix() throws Exception {
        storeEvents();
        // No fix before the scan starts.
        assertNull(manager.getLastLocationOnManager());
        manager.startScan();
        await("scan", 10000, () -> scanning());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.68);
        fix.setLongitude(139.76);
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        await("fix", 10000, () -> {
            // The fix is sent again on each poll, so it also reaches a listener that registers
            // late; the latitude is compared exactly because the same double is passed through.
            shadowOf(locations).simulateLocation(fix);
            Location last = manager.getLastLocationOnManager();
            return last != null && last.getLatitude() == 35.68;
        });
    }

    @Test
    public void stoppingGpsWaitsForAListenerThreadThatHasNotRunYet() throws Exception {
        // Builds a GpsListner thread without starting it, has another thread call stopListner, and
        // starts the listener only once that thread waits.
        GpsManager gps = GpsManager.initGpsManager(app);
        gps.locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GpsListner is reached by reflection; its constructor takes the GpsManager and a provider
        // name.
        Class<?> type = Class.forName(GpsManager.class.getName() + "$GpsListner");
        Constructor<?> make = type.getDeclaredConstructor(GpsManager.class, String.class);
        make.setAccessible(true);
        Thread listener = (Thread) make.newInstance(gps, LocationManager.GPS_PROVIDER);
        Method stop = type.getDeclaredMethod("stopListner");
        stop.setAccessible(true);
        Throwable[] thrown = new Throwable[1];
        Thread stopper = new Thread(() -> {
            try {
                stop.invoke(listener);
            } catch (Exception e) {
                // An InvocationTargetException's cause is what stopListner itself threw.
                thrown[0] = e.getCause();
            }
        });
        stopper.start();
        // Polls until the stopper blocks in WAITING or ends.
        while (stopper.isAlive() && stopper.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        listener.start();
        stopper.join(5000);
        listener.join(5000);
        assertNull(thrown[0]);
        // A dead listener after join shows that its run ended after the stop.
        assertFalse(listener.isAlive());
    }
}
