/*
 * Builds JSON log records for SDK start-up, fired beacon events and free-form custom entries, and
 * sends them to a Kinesis stream through a KinesisRecorder. Each public log method fills the
 * common fields (version, request token, a per-instance sequence number, user id, a seconds
 * timestamp and, when known, the device location). It serialises the object and hands the string
 * to outLog. outLog moves the work to a private HandlerThread, where the record is saved to local
 * storage and one delayed submit task is armed to flush everything after LOG_SEND_INTERVAL.
 * start() must run first to create the recorder; until then records are built but dropped.
 */
package com.galdelia.aws;

import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.CustomKinesisStreamRecordSender;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorderConfig;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorderFactory;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.StaticPartitionKeyGenerator;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.amazonaws.util.VersionInfoUtils;
import com.galdelia.JBCPLogException;
import com.galdelia.JBCPManager;
import com.galdelia.service.BeaconEvent;
import com.galdelia.service.Event;
import com.galdelia.service.GpsManager;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EventLog {

    /**
     * Six decimals with US symbols keep the decimal separator a dot whatever the device locale;
     * for example 1234567 ms divided by 1000 gives 1234.567 s, written as "1234.567000".
     */
    private static final DecimalFormat timeStampFormat = new DecimalFormat("0.000000", DecimalFormatSymbols.getInstance(Locale.US));
    private JBCPManager jbcpManager;
    /**
     * Incremented before each record is built, so the first record carries log_sequence 1; it also
     * advances for records that outLog drops because no recorder exists yet.
     */
    private long counter;
    private final static String LOG_VERSION = "2.0";
    private Activation activation;
    private KinesisRecorder kinesisRecorder;
    private Boolean is_stopping;
    private String additionalLog;
    private HandlerThread logThread;
    private Handler logHandler;
    String subDir;

    /**
     * Milliseconds from the first saved record to its flush, and between retries after a failed
     * flush.
     */
    static final int LOG_SEND_INTERVAL = 10000;
    /**
     * True while a submit is pending on logHandler, which stops outLog from queuing a second
     * flush; it is only read and written by tasks running on the log thread.
     */
    boolean logSendingFlag = false;

    /**
     * Runs on the log thread. On success it reports onSend(0, 0, null) and clears logSendingFlag,
     * so the next saved record arms a fresh flush.
     */
    Runnable submit = new Runnable() {
        @Override
        public void run() {
            try {
                kinesisRecorder.submitAllRecords();
                if (EventLog.this.eventLogListener != null) {
                    eventLogListener.onSend(0, 0, null);
                }
                logSendingFlag = false;
            } catch (Exception e) {
                // On failure the flag stays true and the task reposts itself, so records saved in
                // the meantime ride on this retry instead of scheduling another; the listener gets
                // status 500 and a JBCPLogException whose cause is the original error.
                if (EventLog.this.eventLogListener != null) {
                    JBCPLogException e2 = new JBCPLogException(JBCPLogException.CODE);
                    e2.initCause(e);
                    eventLogListener.onSend(500, 0, e2);
                }
                logHandler.postDelayed(submit, LOG_SEND_INTERVAL);
            }
        }
    };

    /**
     * Both calls in this class pass 0 as sentCount; statusCode is 0 on success and 500 on a failed
     * flush, with the wrapped exception in exp.
     */
    public interface EventLogListener {
        void onSend(int statusCode, int sentCount, Exception exp);
    }

    EventLogListener eventLogListener;

    public EventLog(JBCPManager jbcpManager, EventLogListener listener, String subDir) {
        this.jbcpManager = jbcpManager;
        counter = 0;
        activation = Activation.getInstance();
        kinesisRecorder = null;
        is_stopping = false;

        additionalLog = null;

        //log sending thread
        logThread = new HandlerThread("LogThread");
        // The thread is started here so logHandler can bind to its looper; every outLog task and
        // every submit then run one at a time on that thread.
        logThread.start();
        logHandler = new Handler(logThread.getLooper());
        eventLogListener = listener;
        this.subDir=subDir;
    }

    /**
     * Prefers the GpsManager fix and falls back to the manager's last location; returns null when
     * neither exists, and callers then leave device_info out. Coordinates are stored as strings
     * and gps_timestamp is the fix time in seconds, formatted like timestamp.
     */
    private JSONObject createCurrentLocationDictionary() throws JSONException  {
        Location loc = GpsManager.getlastGpsLocation();

        if (loc == null && jbcpManager != null) {
            loc = jbcpManager.getLastLocationOnManager();
        }
        JSONObject json = null;

        if (loc != null) {
            json = new JSONObject();
            json.put("longitude", String.valueOf(loc.getLongitude()));
            json.put("latitude", String.valueOf(loc.getLatitude()));
            double locTimeStamp = loc.getTime() / 1000d;
            json.put("gps_timestamp", timeStampFormat.format(locTimeStamp));
        }
        return json;
    }

    /**
     * Does nothing until start() has created a recorder. Saving and scheduling run on the log
     * thread, where the recorder is checked again, and only the first record after a flush arms
     * submit; later records wait for that same flush.
     */
    private void outLog(final String record) {
        if (kinesisRecorder != null) {
            logHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (kinesisRecorder != null) {
                        kinesisRecorder.saveRecord(record, activation.kinesis_stream);
                        if (!logSendingFlag) {
                            logHandler.postDelayed(submit, LOG_SEND_INTERVAL);
                            logSendingFlag = true;
                        }
                    }
                }
            });
        }
    }

    /**
     * Writes a type 256 record carrying option as free text. org.json's put with a null value
     * removes the key, so detected_beacons and event_id are absent from the output.
     */
    public void customLog(String option){
        String jsonString = "";
        try {
            JSONObject json = new JSONObject();
            json.put("version", LOG_VERSION);
            json.put("request_token", activation.requestToken);
            json.put("log_sequence", ++counter);
            json.put("os", "android");
            json.put("type", 256);
            json.put("user_identifier", activation.user_id);
            json.put("detected_beacons", null);
            json.put("event_id", null);
            double timeStamp = new Date().getTime() / 1000d;
            json.put("timestamp", timeStampFormat.format(timeStamp));
            json.put("option", option);

            JSONObject current_location = createCurrentLocationDictionary();
            if (current_location != null) json.put("device_info", current_location);
            jsonString = json.toString();

            Log.i("EventLog", "customLog: " + jsonString);
        } catch (JSONException e) {
            Log.e("EventLog", "JSON FORMAT ERROR");
        }
        // Runs even after a JSONException, in which case outLog receives the empty string; the
        // other log methods end the same way.
        outLog(jsonString);
    }

    /**
     * Writes a type 1 record for a fired event: detected_beacons comes from fireEvent's match
     * against evnt, and option is whatever setAdditionalLog last stored, left out of the JSON when
     * null.
     */
    public void eventFireLog(BeaconEvent evnt, Event fireEvent) {
        String jsonString = "";
        try {
            JSONObject json = new JSONObject();
            json.put("version", LOG_VERSION);
            json.put("request_token", activation.requestToken);
            json.put("log_sequence", ++counter);
            json.put("os", "android");
            json.put("type", 1);
            json.put("user_identifier", activation.user_id);
            json.put("detected_beacons", fireEvent.getMatchedBeaconJson(evnt));
            json.put("event_id", fireEvent.cEvent_id);
            double timeStamp = new Date().getTime() / 1000d;
            json.put("timestamp", timeStampFormat.format(timeStamp));
            json.put("option", additionalLog);

            JSONObject current_location = createCurrentLocationDictionary();
            if (current_location != null) json.put("device_info", current_location);
            jsonString = json.toString();

            Log.i("EventLog", "onEvent: " + jsonString);
        } catch (JSONException e) {
            Log.e("EventLog", "JSON FORMAT ERROR");
        }
        outLog(jsonString);
    }

    public String getAdditionalLog(){
        return additionalLog;
    }

    /**
     * Writes a type 2 record with no option, detected_beacons or event_id keys; like the other log
     * methods it needs start() first or the record is dropped.
     */
    public void sdkInitLog() {

        String jsonString = "";
        try {
            JSONObject json = new JSONObject();
            json.put("version", LOG_VERSION);
            json.put("request_token", activation.requestToken);
            json.put("log_sequence", ++counter);
            json.put("os", "android");
            json.put("type", 2);
            json.put("user_identifier", activation.user_id);
            double timeStamp = new Date().getTime() / 1000d;
            json.put("timestamp", timeStampFormat.format(timeStamp));
            json.put("option", null);

            JSONObject current_location = createCurrentLocationDictionary();
            if (current_location != null) json.put("device_info", current_location);
            jsonString = json.toString();
            Log.i("EventLog", "sdkInitLog: " + jsonString);
        } catch (JSONException e) {
            Log.e("EventLog", "JSON FORMAT ERROR");
        }
        outLog(jsonString);
    }

    /**
     * Attached as option to every later eventFireLog record until it is replaced.
     */
    public void setAdditionalLog(String additionalLog) {
        this.additionalLog = additionalLog;
    }

    public void start(){
        start(null);
    };

    /**
     * With a non-null partitionKey, every record uses it as a fixed partition key, and the hand-built
     * client needs its region set. Otherwise the recorder builds its own client. Both use
     * AP_NORTHEAST_1 and store under getLogStorageDir()/subDir, so instances with different subDir
     * keep separate stores.
     */
    public void start(String partitionKey) {
        // Synchronized on this, so start and stop calls take effect one after another; calling
        // start again replaces kinesisRecorder with a newly built one.
        synchronized (this) {
            is_stopping = false;
            CustomCredentialProvider provider = new CustomCredentialProvider();
            ClientConfiguration  config = new ClientConfiguration();
            // Proxy host and port are set only when the manager supplies a non-null host or a
            // positive port; otherwise the configuration keeps its defaults.
            if (JBCPManager.getProxyUrl() != null) config.setProxyHost(JBCPManager.getProxyUrl());
            if (JBCPManager.getProxyPort() > 0) config.setProxyPort(JBCPManager.getProxyPort());
            // Connection timeout in milliseconds, that is 12 seconds.
            config.setConnectionTimeout(12000);

            File logDir = new File(jbcpManager.getLogStorageDir(), subDir);
            // The recorder's local store is capped at the manager's maximum storage size.
            KinesisRecorderConfig recorderConfig = new KinesisRecorderConfig(config)
                .withMaxStorageSize(jbcpManager.getMaxStorageSize());
            AmazonKinesis amazonKinesis =
                new AmazonKinesisClient(provider, recorderConfig.getClientConfiguration());

            // The user agent is the recorder class name plus the SDK version, and it is passed to
            // the custom record sender.
            String userAgent = KinesisRecorder.class.getName() + "/" + VersionInfoUtils.getVersion();
            if (partitionKey != null) {
                StaticPartitionKeyGenerator registeredPartitionKeyGenerator = new StaticPartitionKeyGenerator(partitionKey);
                amazonKinesis.setRegion(Region.getRegion(Regions.AP_NORTHEAST_1));
                kinesisRecorder = KinesisRecorderFactory
                    .getRecorder(logDir, recorderConfig, new CustomKinesisStreamRecordSender(
                        amazonKinesis, userAgent, registeredPartitionKeyGenerator));
            } else {
                kinesisRecorder = new KinesisRecorder(logDir, Regions.AP_NORTHEAST_1, provider, recorderConfig);
            }
        }
    }

    /**
     * Sets is_stopping under the same lock as start(); the recorder and any pending submit stay in
     * place.
     */
    public void stop() {
        synchronized (this) {
            is_stopping = true;
        }
    }
}
