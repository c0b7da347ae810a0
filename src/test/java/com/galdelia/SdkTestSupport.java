/*
 * Reads stubs/settings.json once into SETTINGS, and every other member takes its host, ports,
 * tokens, table names and stream name from there. Tests call prepare first. It clears the SDK's
 * static singletons and stored files and points the SDK's API and DynamoDB endpoints at the
 * configured ports. Tests then drive the SDK through Robolectric shadows: serveScanService answers
 * the scan service bind, deliver hands iBeacon results to the registered scan callbacks, and await
 * or step advance the main looper. The DynamoDB helpers write or delete the control and event
 * items, and records reads back all that reached the Kinesis stream.
 */
package com.galdelia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.galdelia.aws.Activation;
import com.galdelia.aws.DynamoDbAccess;
import com.galdelia.service.GpsManager;
import com.galdelia.service.JBCPScanService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/**
 * Points the SDK at the stand-ins of stubs/ (started before the tests), plays Android's part and
 * reads back what reached DynamoDB and Kinesis.
 */
public final class SdkTestSupport {

    /**
     * Loaded during class initialisation, so a missing or malformed file makes readSettings throw
     * and class initialisation fail, and every test touching this class errors.
     */
    public static final JSONObject SETTINGS = readSettings();
    public static final String TOKEN = SETTINGS.optString("request_token");
    public static final String SECRET = SETTINGS.optString("secret_token");
    /**
     * The same UUID goes into the advertisements deliver builds and into the beacon definitions
     * event writes, so both name one beacon.
     */
    public static final String UUID = "12345678-9ABC-DEF0-1234-56789ABCDEF0";

    private static JSONObject readSettings() {
        try {
            // The path is relative, so it resolves against the working directory the tests run in;
            // the bytes are decoded as UTF-8.
            return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/settings.json")), "UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Joins the settings' host with the port listed under that name in "ports"; for example
     * "ports": {"dynamodb": 8000} makes url("dynamodb") end in ":8000".
     */
    static String url(String port) {
        return "http://" + SETTINGS.optString("host") + ":" + SETTINGS.optJSONObject("ports").optInt(port);
    }

    /** Forgets the SDK's singletons and stored files, points it at the stand-ins, turns Bluetooth on and grants location. */
    public static Application prepare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Setting each singleton field to null keeps any instance left by an earlier test in the
        // same JVM from carrying over.
        setStatic(JBCPManager.class, "jbcpManager", null);
        setStatic(DynamoDbAccess.class, "dynamoDbAccess", null);
        setStatic(Activation.class, "activation", null);
        setStatic(GpsManager.class, "gpsManager", null);
        // Deletes each file in the app's private files directory; the loop walks the array
        // fileList returned, so the deletions don't disturb it.
        for (String file : app.fileList()) {
            app.deleteFile(file);
        }
        // The API endpoint is the auth port's URL with "/api/" appended; the DynamoDB endpoint is
        // the bare URL.
        JBCPManager.setApiHostUrl(url("auth") + "/api/");
        DynamoDbAccess.setEndpoint(url("dynamodb"));
        // Declares BLE support, switches the shadow adapter on and grants fine location, so checks
        // of the feature, the adapter state or the permission find them present.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return app;
    }

    /** The JBCP error code that the call throws, or 0 when it throws none. */
    public static int code(ThrowingRunnable call) {
        // Both SDK exception types carry a code. Any other exception becomes an AssertionError, so
        // an unexpected failure fails the test instead of reading as a code. A call that returns
        // normally gives 0.
        try {
            call.run();
        } catch (JBCPException e) {
            return e.getCode();
        } catch (JBCPRuntimeException e) {
            return e.getCode();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return 0;
    }

    /**
     * Lets tests pass lambdas that throw checked exceptions, which Runnable does not allow.
     */
    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    /**
     * Looks only at fields declared on that class, not inherited ones, and sets the field with a
     * null receiver, which works only for a static field; an unknown name throws
     * NoSuchFieldException.
     */
    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Lets Android bind JBCPScanService: creates it and hands its binder to the bind, as a device would. */
    public static JBCPScanService serveScanService(Application app) {
        // setupService creates the service and runs its onCreate before the binder is taken from
        // it.
        JBCPScanService service = Robolectric.setupService(JBCPScanService.class);
        // Stops an unbind from calling onServiceDisconnected on the bound connection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // From here, a bindService for the JBCPScanService component connects with the binder of
        // this already created service; onBind receives a null intent.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, JBCPScanService.class), service.onBind(null));
        return service;
    }

    /**
     * Runs the main looper until the condition holds, failing after the given time. Android's clock
     * is Robolectric's: it moves 200 ms a turn, so that delayed messages (such as the log sends) come.
     */
    public static void await(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, while the looper's clock moves only in step. The
        // condition is checked before each step, so a condition already true returns at once
        // without moving time. Each turn costs at least 50 ms of real time, so a 5000 ms wait
        // allows at most about 100 turns, about 20 s of looper time.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            step();
        }
    }

    public static void step() throws InterruptedException {
        // Runs the main-looper tasks due within the next 200 ms of Robolectric time, then sleeps
        // 50 ms of real time so work on other threads can go on before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Thread.sleep(50);
    }

    /** Whether JBCPScanService's scanner is scanning now. */
    public static boolean scanning() {
        // The shadow scanner holds the callbacks passed to startScan, so an empty set means no
        // scan is registered.
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    /** An iBeacon advertisement's bytes: the Apple prefix, then UUID, major, minor and measured power. */
    public static byte[] iBeaconRecord(String uuid, int major, int minor, int tx) {
        // Thirty bytes: 9 fixed header bytes, the 16 UUID bytes at 9 to 24, major at 25 and 26,
        // minor at 27 and 28, power at 29, with the two-byte values big-endian.
        byte[] record = new byte[30];
        byte[] head = {2, 1, 6, 26, -1, 0x4c, 0, 2, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        // The UUID must give 32 hex digits once dashes are removed, else substring or parseInt
        // throws; each pair becomes one byte, so "12" becomes 0x12.
        String hex = uuid.replace("-", "");
        for (int i = 0; i < 16; i++) {
            record[9 + i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        // Only the low 16 bits are kept: major 511 is written as 0x01 then 0xFF, and minor 32768
        // as 0x80 then 0x00.
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        // The cast keeps the low byte, so a power of -59 is stored as the signed byte -59.
        record[29] = (byte) tx;
        return record;
    }

    /** Advertises an iBeacon (UUID, major 1, minor) as the scanner would receive it. */
    public static void deliver(int minor, int rssi) throws Exception {
        // Each delivered result has major 1 and power -59, comes from one fixed device address and
        // is stamped with the current nanoTime; only minor and rssi vary.
        byte[] record = iBeaconRecord(UUID, 1, minor, -59);
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(record), rssi, System.nanoTime());
        // Waits up to 5 s for a registered callback, so a call made before the service starts
        // scanning fails instead of reaching nobody.
        await("scan", 5000, SdkTestSupport::scanning);
        // Iterates a copy of the callbacks, so a callback that stops or starts a scan while
        // handling the result doesn't alter the collection being walked.
        for (ScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    // ---- DynamoDB (dynalite) ----

    public static AmazonDynamoDBClient dynamo() {
        // Each call builds a new client with fixed credentials, pointed at the configured DynamoDB
        // port.
        AmazonDynamoDBClient client = new AmazonDynamoDBClient(new BasicAWSCredentials("test", "test"));
        client.setEndpoint(url("dynamodb"));
        return client;
    }

    /** Writes the control record that the activation names, less the attributes left out; eventsUrl null selects the DynamoDB path. */
    public static void putControl(long modified, String eventsUrl, String... leftOut) {
        // The key columns and their values come from settings. The events_* attributes name the
        // table and key columns that putEvents fills.
        JSONObject control = SETTINGS.optJSONObject("dynamo").optJSONObject("control");
        JSONObject events = SETTINGS.optJSONObject("dynamo").optJSONObject("events");
        Map<String, AttributeValue> item = new HashMap<>();
        item.put(control.optJSONObject("hash_key").optString("column_name"), s(control.optJSONObject("hash_key").optString("value")));
        item.put(control.optJSONObject("secondary_key").optString("column_name"), s(control.optJSONObject("secondary_key").optString("value")));
        item.put("enabled", s("1"));
        item.put("events_table_name", s(events.optString("table_name")));
        item.put("events_hash_key_name", s(events.optString("hash_key_name")));
        item.put("events_hash_key_value", s(TOKEN));
        item.put("events_secondary_key_name", s(events.optString("secondary_key_name")));
        // The prefix ties the control record to one version of the events: modified 5 gives "v5-",
        // and putEvents(5, ...) writes the secondary keys "v5-0" and "v5-1".
        item.put("events_secondary_key_prefix", s("v" + modified + "-"));
        // modified is the only numeric attribute; all the others are strings.
        item.put("modified", new AttributeValue().withN(String.valueOf(modified)));
        item.put("request_token", s(TOKEN));
        item.put("update_version", s("1"));
        item.put("version", s("1.0"));
        // Added only when given, so a null URL leaves the item without events_url.
        if (eventsUrl != null) {
            item.put("events_url", s(eventsUrl));
        }
        // Removals run after all attributes are set, so any of them can be left out, key columns
        // included; a name not in the item is ignored.
        for (String name : leftOut) {
            item.remove(name);
        }
        // putItem replaces a stored item with the same key, so each call overwrites the previous
        // control record.
        dynamo().putItem(control.optString("table_name"), item);
    }

    /** Stores the event definitions under the version that putControl(modified) names, in two parts. */
    public static void putEvents(long modified, String json) {
        JSONObject events = SETTINGS.optJSONObject("dynamo").optJSONObject("events");
        // Splits at the character midpoint: a 7-character string gives parts of 3 and 4. They are
        // stored under suffixes -0 and -1, and joining the values in suffix order gives back the
        // JSON.
        int half = json.length() / 2;
        String[] parts = {json.substring(0, half), json.substring(half)};
        for (int i = 0; i < parts.length; i++) {
            Map<String, AttributeValue> item = new HashMap<>();
            item.put(events.optString("hash_key_name"), s(TOKEN));
            item.put(events.optString("secondary_key_name"), s("v" + modified + "-" + i));
            item.put("value", s(parts[i]));
            dynamo().putItem(events.optString("table_name"), item);
        }
    }

    public static void deleteControl() {
        // Builds the same key columns and values that putControl writes, so this removes exactly
        // that record.
        JSONObject control = SETTINGS.optJSONObject("dynamo").optJSONObject("control");
        Map<String, AttributeValue> key = new HashMap<>();
        key.put(control.optJSONObject("hash_key").optString("column_name"), s(control.optJSONObject("hash_key").optString("value")));
        key.put(control.optJSONObject("secondary_key").optString("column_name"), s(control.optJSONObject("secondary_key").optString("value")));
        dynamo().deleteItem(control.optString("table_name"), key);
    }

    private static AttributeValue s(String value) {
        return new AttributeValue().withS(value);
    }

    /** One event: signal "near" or closer on the beacon (UUID, 1, minor) fires, with a message. */
    public static String event(int eventId, int minor, int priority) {
        // beacon_id equals the minor and major is 1, so event(7, 3, 0) names the same beacon that
        // deliver(3, rssi) advertises, with message "event 7".
        return "{\"event_id\":" + eventId + ",\"priority\":" + priority + ",\"triggers\":[{\"trigger_id\":1,"
                + "\"type\":{\"signal\":true},\"signal_condition\":\"near\",\"beacons\":[{\"beacon_id\":" + minor
                + ",\"uuid\":\"" + UUID + "\",\"major\":1,\"minor\":" + minor + ",\"location_check\":{\"type\":0}}]}],"
                + "\"action_data\":{\"message\":\"event " + eventId + "\"}}";
    }

    // ---- Kinesis (kinesalite) ----

    /** Every record of the stream, oldest first, with its partition key under "_key". */
    public static List<JSONObject> records() throws Exception {
        // Each shard is read from TRIM_HORIZON, so records left by earlier tests or runs come back
        // too. Order holds within a shard, and shards are read one after another. Each record's
        // Data is base64, decoded as UTF-8, and must parse as a JSON object.
        String stream = SETTINGS.optJSONObject("kinesis").optString("stream");
        List<JSONObject> all = new ArrayList<>();
        JSONArray shards = kinesis("DescribeStream", new JSONObject().put("StreamName", stream))
                .getJSONObject("StreamDescription").getJSONArray("Shards");
        for (int i = 0; i < shards.length(); i++) {
            String iterator = kinesis("GetShardIterator", new JSONObject().put("StreamName", stream)
                    .put("ShardId", shards.getJSONObject(i).getString("ShardId"))
                    .put("ShardIteratorType", "TRIM_HORIZON")).getString("ShardIterator");
            while (iterator != null) {
                JSONObject page = kinesis("GetRecords", new JSONObject().put("ShardIterator", iterator));
                JSONArray got = page.getJSONArray("Records");
                for (int j = 0; j < got.length(); j++) {
                    JSONObject record = got.getJSONObject(j);
                    all.add(new JSONObject(new String(Base64.decode(record.getString("Data"), Base64.DEFAULT), "UTF-8"))
                            .put("_key", record.getString("PartitionKey")));
                }
                // An open shard keeps handing out a next iterator even when it has nothing, so an
                // empty page ends the loop; a record arriving after that page waits for the next
                // call.
                iterator = got.length() == 0 ? null : page.optString("NextShardIterator", null);
            }
        }
        return all;
    }

    public static JSONObject kinesis(String action, JSONObject body) throws Exception {
        // Calls the Kinesis JSON API over plain HTTP, with the action named in X-Amz-Target and
        // the request JSON as the body. An error status makes getInputStream throw an IOException,
        // which reaches the caller.
        HttpURLConnection conn = (HttpURLConnection) new URL(url("kinesis")).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-amz-json-1.1");
        conn.setRequestProperty("X-Amz-Target", "Kinesis_20131202." + action);
        conn.setRequestProperty("X-Amz-Date", "20260101T000000Z");
        conn.setRequestProperty("Authorization", "AWS4-HMAC-SHA256 Credential=test/20260101/ap-northeast-1/kinesis/aws4_request, SignedHeaders=host, Signature=0");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // The \A delimiter makes the scanner return the whole body as one token; an empty body is
        // read as an empty JSON object.
        try (InputStream in = conn.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
        }
    }

    /** The records that satisfy the test, waiting up to the send interval and more for them. */
    public static List<JSONObject> awaitRecords(String what, java.util.function.Predicate<JSONObject> test) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        // Gives up after 20 s of real time. Each poll rereads the whole stream, and found grows
        // only on the poll that ends the wait. It therefore holds the matches of that last read,
        // older matching records included.
        await("a record in the stream: " + what, 20000, () -> {
            try {
                for (JSONObject record : records()) {
                    if (test.test(record)) {
                        found.add(record);
                    }
                }
            } catch (Exception e) {
                // BooleanSupplier can't throw checked exceptions, so a failed read is rethrown
                // unchecked and ends the wait with that error.
                throw new IllegalStateException(e);
            }
            return !found.isEmpty();
        });
        return found;
    }

    private SdkTestSupport() {
    }
}
