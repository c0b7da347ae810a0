// Small replacement, for this project, of aws-android-sdk-kinesis's KinesisRecorder: keeps records on
// disk until submitAllRecords sends them to their streams in batches; records that fail stay stored.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.amazonaws.util.Base64;
import com.amazonaws.util.VersionInfoUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class KinesisRecorder {
    private static final String RECORD_FILE_NAME = "kinesis_stream_records";
    // PutRecords takes at most 500 records and 5 MB in one call.
    private static final int MAX_BATCH_RECORDS = 500;
    private static final int MAX_BATCH_BYTES = 5 * 1024 * 1024;

    private final KinesisStreamRecordSender sender;
    private final FileRecordStore store;

    /**
     * Stores records in directory and sends them with its own Kinesis client for the region.
     */
    public KinesisRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider,
                           KinesisRecorderConfig config) {
        this(newSender(region, credentialsProvider, config),
                new FileRecordStore(directory, RECORD_FILE_NAME, config.getMaxStorageSize()), config);
    }

    KinesisRecorder(KinesisStreamRecordSender sender, FileRecordStore store, KinesisRecorderConfig config) {
        this.sender = sender;
        this.store = store;
    }

    private static KinesisStreamRecordSender newSender(Regions region, AWSCredentialsProvider credentialsProvider,
                                                       KinesisRecorderConfig config) {
        AmazonKinesisClient client = new AmazonKinesisClient(credentialsProvider, config.getClientConfiguration());
        client.setRegion(Region.getRegion(region));
        return new KinesisStreamRecordSender(client, KinesisRecorder.class.getName() + "/" + VersionInfoUtils.getVersion());
    }

    /**
     * Stores the record for the stream; when the store is full the record is dropped.
     */
    public void saveRecord(String record, String streamName) {
        store.put(line(streamName, record.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Sends the stored records, consecutive records of one stream in one batch. The rejected records
     * stay stored; when a call throws, so do the records not sent yet, and the exception goes on.
     */
    public synchronized void submitAllRecords() {
        List<String> records = store.readAll();
        List<String> kept = new ArrayList<>();
        int sent = 0;
        try {
            while (sent < records.size()) {
                String stream = streamOf(records.get(sent));
                List<byte[]> batch = new ArrayList<>();
                int bytes = 0;
                int end = sent;
                while (end < records.size() && batch.size() < MAX_BATCH_RECORDS
                        && streamOf(records.get(end)).equals(stream)) {
                    byte[] data = Base64.decode(records.get(end).substring(stream.length() + 1));
                    if (!batch.isEmpty() && bytes + data.length > MAX_BATCH_BYTES) {
                        break;
                    }
                    batch.add(data);
                    bytes += data.length;
                    end++;
                }
                for (byte[] failed : sender.sendBatch(stream, batch)) {
                    kept.add(line(stream, failed));
                }
                sent = end;
            }
        } finally {
            kept.addAll(records.subList(sent, records.size()));
            store.replaceFirst(records.size(), kept);
        }
    }

    /**
     * Moves the records of the file KinesisRecorder/KinesisRecords under directory into the store,
     * then deletes that file and its folder.
     */
    public void upgrade(File directory) {
        File oldDirectory = new File(directory, "KinesisRecorder");
        for (String record : new FileRecordStore(oldDirectory, "KinesisRecords", Long.MAX_VALUE).readAll()) {
            store.put(record);
        }
        new File(oldDirectory, "KinesisRecords").delete();
        oldDirectory.delete();
    }

    // A stored record is its stream's name, a space, and its data in Base64.
    private static String line(String streamName, byte[] data) {
        return streamName + " " + Base64.encodeAsString(data);
    }

    private static String streamOf(String line) {
        return line.substring(0, line.indexOf(' '));
    }
}
