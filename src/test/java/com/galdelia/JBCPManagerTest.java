/*
 * Tests sign-in with getManager, the error codes it refuses with, and the download of event
 * definitions that startUpdateEvents does. setUp calls prepare() before each test; listening and
 * update turn the asynchronous update into a returned code by keeping onFinished's argument in a
 * field and polling for it. The codes seen here are 0 for success, 1000 for a wrong secret or
 * token, 1001 before getManager, 1002 without stored definitions, 1003 for an unreachable server,
 * 9999 when the server answers 409, and 1005, 1006 and 1008 for the device checks.
 */
package com.galdelia;

import static com.galdelia.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.galdelia.util.Util;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/** Sign-in, the device checks and the event definitions from DynamoDB. */
@RunWith(RobolectricTestRunner.class)
public class JBCPManagerTest {

    private Application app;
    private final List<String> progress = new ArrayList<>();
    private JBCPException finished;

    @Before
    public void setUp() throws Exception {
        app = prepare();
    }

    @Test
    public void getManagerActivatesStoresEncryptedAndLogsTheStart() throws Exception {
        JBCPManager manager = JBCPManager.getManager(app, TOKEN, SECRET, null);
        String id = manager.getDeviceIdentifier();
        assertNotNull(id);
        String stored = Util.readFile(app, "jbcp_activation_data");
        // The identifier appears only after decrypting, so the activation file does not hold it as
        // plain text.
        assertFalse(stored.contains(id));
        assertTrue(Util.decrypt(stored).contains(id));
        awaitRecords("SDK start", r -> r.optInt("type") == 2 && id.equals(r.optString("user_identifier")));

        manager.refreshCredentials(true);
        assertEquals(id, manager.getDeviceIdentifier());
    }

    @Test
    public void getManagerRefusesWhatTheDeviceOrServerLacks() throws Exception {
        assertEquals(1000, code(() -> JBCPManager.getManager(app, TOKEN, "wrong secret", null)));
        assertEquals(1000, code(() -> JBCPManager.getManager(app, "unknown token", SECRET, null)));
        JBCPManager.setApiHostUrl("http://127.0.0.1:1/api/");
        assertEquals(1003, code(() -> JBCPManager.getManager(app, TOKEN, SECRET, null)));
        // A server that answers "could not create the identifier" (409) to every attempt.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The server was bound to port 0, so the system picked a free one; a length of -1 sends
        // the headers with no body.
        server.createContext("/api/authenticate", exchange -> {
            exchange.sendResponseHeaders(409, -1);
            exchange.close();
        });
        server.start();
        try {
            JBCPManager.setApiHostUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
            assertEquals(9999, code(() -> JBCPManager.getManager(app, TOKEN, SECRET, null)));
        } finally {
            server.stop(0);
        }

        // The checks pile up and the newest one decides the code: with Bluetooth off and location
        // still denied the result is 1006, and without BLE it is 1005, so BLE is checked before
        // Bluetooth and Bluetooth before location. The API host still names the stopped server, so
        // these checks come before any request.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(1008, code(() -> JBCPManager.getManager(app, TOKEN, SECRET, null)));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(1006, code(() -> JBCPManager.getManager(app, TOKEN, SECRET, null)));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(1005, code(() -> JBCPManager.getManager(app, TOKEN, SECRET, null)));
        // None of the refused calls left an activation file behind.
        assertNull(Util.readFile(app, "jbcp_activation_data"));
    }

    @Test
    public void aNewDeviceGetsANewIdentifier() throws Exception {
        String first = JBCPManager.getManager(app, TOKEN, SECRET, null).getDeviceIdentifier();
        // After prepare() runs again, getManager must hand out a different identifier.
        app = prepare();
        assertNotEquals(first, JBCPManager.getManager(app, TOKEN, SECRET, null).getDeviceIdentifier());
    }

    private JBCPManager listening() throws Exception {
        JBCPManager manager = JBCPManager.getManager(app, TOKEN, SECRET, null);
        manager.setUpdateEventsListener(new UpdateEventsListener() {
            @Override
            public void onProgress(int max, int value) {
                progress.add(max + "/" + value);
            }

            @Override
            public void onFinished(JBCPException exception) {
                finished = exception;
            }
        });
        return manager;
    }

    private int update(JBCPManager manager) throws Exception {
        // Reset first, so await does not see the previous update's result.
        finished = null;
        manager.startUpdateEvents();
        await("update", 20000, () -> finished != null);
        return finished.getCode();
    }

    @Test
    public void startUpdateEventsStoresTheDefinitionsFromDynamoDb() throws Exception {
        JBCPManager manager = listening();
        // With no control record, both the update and the map report 1002.
        deleteControl();
        assertEquals(1002, update(manager));
        assertEquals(1002, code(manager::getLatestBeaconEventMap));
        int version = (int) (System.currentTimeMillis() / 1000);
        putControl(version, null);
        putEvents(version, "[" + event(1, 2, 1) + "," + event(2, 3, 1) + "]");

        assertEquals(0, update(manager));
        assertFalse(progress.isEmpty());
        Map<String, ?> events = manager.getLatestBeaconEventMap();
        assertEquals(2, events.size());
        // The events file holds the definitions encrypted; the decrypted text includes event 2.
        assertTrue(Util.decrypt(Util.readFile(app, "jbcp_events_data")).contains("\"event_id\":2"));

        // The control record is unchanged: nothing is fetched, unless the listener asks for it.
        progress.clear();
        assertEquals(0, update(manager));
        assertTrue(progress.isEmpty());
        List<Map<String, Object>> asked = new ArrayList<>();
        manager.setShouldUpdateEventsListener(args -> asked.add(args));
        // With a ShouldUpdateEventsListener set, it is asked even when the stored version is
        // current, with alreadyNewest true, and the update then fetches again.
        assertEquals(0, update(manager));
        assertEquals(true, asked.get(0).get("alreadyNewest"));
        assertFalse(progress.isEmpty());

        // A stamp in milliseconds, and no "enabled" attribute, which counts as enabled.
        long millis = System.currentTimeMillis();
        putControl(millis, null, "enabled");
        putEvents(millis, "[" + event(3, 4, 1) + "]");
        // A millisecond stamp is about a thousand times a second stamp, so it counts as newer; the
        // single definition replaces the two stored before.
        assertEquals(0, update(manager));
        assertEquals(1, manager.getLatestBeaconEventMap().size());
    }

    @Test
    public void startUpdateEventsReadsTheGzipFileThatTheControlRecordNames() throws Exception {
        byte[] body = ("[" + event(7, 9, 1) + "]").getBytes("UTF-8");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/events.gz", exchange -> {
            // A length of 0 sends the body chunked; closing the GZIPOutputStream writes the gzip
            // trailer and closes the response body.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = new GZIPOutputStream(exchange.getResponseBody())) {
                out.write(body);
            }
        });
        server.start();
        JBCPManager.setProxy(null, 0); // no proxy, as a null host also says
        try {
            JBCPManager manager = listening();
            putControl((int) (System.currentTimeMillis() / 1000), "http://127.0.0.1:" + server.getAddress().getPort() + "/events.gz");
            assertEquals(0, update(manager));
            assertEquals(1, manager.getLatestBeaconEventMap().size());
        } finally {
            JBCPManager.setProxy("", 0);
            server.stop(0);
            // Removing the control record keeps it from reaching the tests that follow.
            deleteControl();
        }
    }

    @Test
    public void callsBeforeGetManagerFailWith1001AndContentsFetchNothing() throws Exception {
        assertEquals(1001, code(() -> JBCPManager.getManager().startScan()));
        assertEquals(1001, code(() -> JBCPManager.getManager().startUpdateEvents()));
        SdkTestSupport.setStatic(JBCPManager.class, "jbcpManager", null);

        JBCPManager manager = JBCPManager.getManager(app, TOKEN, SECRET, null);
        manager.startUpdateContents();
        // The contents update runs in the background; the test waits until startStopInProgress is
        // no longer TRUE, and the map afterwards shows that no definitions were stored.
        await("contents", 5000, () -> !Boolean.TRUE.equals(field(manager, "startStopInProgress")));
        assertEquals(1002, code(manager::getLatestBeaconEventMap));
    }

    private static Object field(Object target, String name) {
        try {
            java.lang.reflect.Field field = JBCPManager.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            // Any reflection failure becomes an AssertionError, so the test fails with the cause
            // attached.
            throw new AssertionError(e);
        }
    }
}
