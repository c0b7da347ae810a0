/*
 * Checks log sending to Kinesis, and for the last test the Kinesis recorder on its own against an
 * in-memory AmazonKinesis. The first two tests build a manager through prepare, with a listener
 * that counts sends and collects errors, call customLog, and look for the text in the "option"
 * field of the records read back. The second deletes the stream so sends fail, then recreates it
 * and checks that the kept record still goes out. The third records each putRecords call to check
 * partition keys and the resending of rejected records.
 */
package com.galdelia.aws;

import static com.galdelia.SdkTestSupport.*;
import static org.junit.Assert.*;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.CustomKinesisStreamRecordSender;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorderConfig;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorderFactory;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.StaticPartitionKeyGenerator;
import com.amazonaws.regions.Region;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.amazonaws.services.kinesis.model.PutRecordsResultEntry;
import com.galdelia.JBCPException;
import com.galdelia.JBCPLogException;
import com.galdelia.JBCPManager;
import com.galdelia.LogEventListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Logs to Kinesis. */
@RunWith(RobolectricTestRunner.class)
public class EventLogTest {

    /**
     * JUnit builds a new instance for each test, so errors and sent start empty and zero every
     * time.
     */
    private final List<Exception> errors = new ArrayList<>();
    private int sent;

    private JBCPManager listening() throws Exception {
        // The listener is set right after getManager, so each send or error from then on is
        // counted.
        JBCPManager manager = JBCPManager.getManager(prepare(), TOKEN, SECRET, null);
        manager.setLogEventListener(new LogEventListener() {
            @Override
            public void onLogSend() {
                sent++;
            }

            @Override
            public void onLogError(Exception e) {
                errors.add(e);
            }
        });
        return manager;
    }

    /**
     * Only JBCPException is caught; anything else customLog throws propagates and fails the test.
     */
    private static int code(JBCPManager manager, String text) {
        try {
            manager.customLog(text);
            return 0;
        } catch (JBCPException e) {
            return e.getCode();
        }
    }

    @Test
    public void customLogReachesTheStreamAfterTheSendInterval() throws Exception {
        JBCPManager manager = listening();
        // The nanoTime suffix makes the text unique, since records returns the whole stream, older
        // records included.
        String text = "custom log " + System.nanoTime();
        assertEquals(0, code(manager, text));
        JSONObject record = awaitRecords("custom log", r -> text.equals(r.optString("option"))).get(0);
        assertEquals(256, record.getInt("type"));
        await("onLogSend", 5000, () -> sent > 0);

        // Text with '<' and text of 1001 characters are both refused with 1009. After those
        // refusals "again" is still accepted, and a log made right after it is refused with 1010.
        assertEquals(1009, code(manager, "a<b"));
        char[] long1001 = new char[1001];
        Arrays.fill(long1001, 'x');
        assertEquals(1009, code(manager, new String(long1001)));
        assertEquals(0, code(manager, "again"));
        assertEquals(1010, code(manager, "too soon"));
    }

    @Test
    public void withKinesisDownTheRecordsStayAndGoOutOnceItIsBack() throws Exception {
        JBCPManager manager = listening();
        String stream = SETTINGS.getJSONObject("kinesis").getString("stream");
        try {
            // streamStatus reads "NONE" once DescribeStream errors, which marks the stream as gone
            // before the log is made.
            kinesis("DeleteStream", new JSONObject().put("StreamName", stream));
            await("stream deleted", 10000, () -> streamStatus(stream).equals("NONE"));
            String text = "while down " + System.nanoTime();
            manager.customLog(text);
            await("onLogError", 20000, () -> !errors.isEmpty());
            // The first error must be a JBCPLogException, and nothing may count as sent while the
            // stream is gone.
            assertTrue(errors.get(0) instanceof JBCPLogException);
            assertEquals(0, sent);

            // Recreated under the same name with one shard, so records and the SDK find it again.
            kinesis("CreateStream", new JSONObject().put("StreamName", stream).put("ShardCount", 1));
            await("stream back", 10000, () -> streamStatus(stream).equals("ACTIVE"));
            // The text logged while the stream was down must appear once the stream is back.
            awaitRecords("kept record", r -> text.equals(r.optString("option")));
            await("onLogSend", 5000, () -> sent > 0);
        } finally {
            // Recreates the stream if the test stopped while it was gone, so later tests find it
            // active.
            if (!streamStatus(stream).equals("ACTIVE")) {
                kinesis("CreateStream", new JSONObject().put("StreamName", stream).put("ShardCount", 1));
                await("stream back", 10000, () -> streamStatus(stream).equals("ACTIVE"));
            }
        }
    }

    /**
     * Any failure of DescribeStream, including the error status for a missing stream, reads as
     * "NONE".
     */
    private static String streamStatus(String stream) {
        try {
            return kinesis("DescribeStream", new JSONObject().put("StreamName", stream))
                    .getJSONObject("StreamDescription").getString("StreamStatus");
        } catch (Exception e) {
            return "NONE";
        }
    }

    @Test
    public void everyRecordOfABatchCarriesTheKeyAndRejectedOnesStay() throws Exception {
        // One inner list per putRecords call, holding "partitionKey:data" for each entry in order.
        List<List<String>> calls = new ArrayList<>();
        AmazonKinesis kinesis = new AmazonKinesis() {
            @Override
            public PutRecordsResult putRecords(PutRecordsRequest request) {
                List<String> call = new ArrayList<>();
                List<PutRecordsResultEntry> entries = new ArrayList<>();
                int failed = 0;
                for (PutRecordsRequestEntry entry : request.getRecords()) {
                    String data = StandardCharsets.UTF_8.decode(entry.getData()).toString();
                    call.add(entry.getPartitionKey() + ":" + data);
                    PutRecordsResultEntry result = new PutRecordsResultEntry();
                    // Only the first call rejects "b": its result entry gets an error code and the
                    // failed count rises, while the other entries carry none.
                    if (calls.isEmpty() && data.equals("b")) {
                        result.setErrorCode("ProvisionedThroughputExceededException");
                        failed++;
                    }
                    entries.add(result);
                }
                calls.add(call);
                PutRecordsResult result = new PutRecordsResult();
                result.setRecords(entries);
                result.setFailedRecordCount(failed);
                return result;
            }

            @Override
            public void setRegion(Region region) {
            }
        };
        // The recorder keeps its saved records in a "batch" folder under the app's cache
        // directory.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "batch");
        KinesisRecorder recorder = KinesisRecorderFactory.getRecorder(dir, new KinesisRecorderConfig(new ClientConfiguration()),
                new CustomKinesisStreamRecordSender(kinesis, "test", new StaticPartitionKeyGenerator("the key")));
        for (String record : new String[] {"a", "b", "c"}) {
            recorder.saveRecord(record, "stream");
        }
        // The first submit must send a, b and c under the static key and the second only b, so the
        // accepted records are gone and the rejected one was kept.
        recorder.submitAllRecords();
        recorder.submitAllRecords();
        assertEquals(Arrays.asList(Arrays.asList("the key:a", "the key:b", "the key:c"), Arrays.asList("the key:b")), calls);
    }
}
