// Small replacement, for this project, of aws-android-sdk-kinesis's KinesisStreamRecordSender: sends a
// batch of records to a stream in one PutRecords call, each record with a random partition key.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResultEntry;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class KinesisStreamRecordSender {
    private final AmazonKinesis client;
    private final String userAgent;

    public KinesisStreamRecordSender(AmazonKinesis client, String userAgent) {
        this.client = client;
        this.userAgent = userAgent;
    }

    /**
     * Returns the records of the batch that Kinesis rejected.
     */
    public List<byte[]> sendBatch(String streamName, List<byte[]> batch) throws AmazonClientException {
        List<PutRecordsRequestEntry> entries = new ArrayList<>(batch.size());
        for (byte[] record : batch) {
            PutRecordsRequestEntry entry = new PutRecordsRequestEntry();
            entry.setData(ByteBuffer.wrap(record));
            entry.setPartitionKey(UUID.randomUUID().toString());
            entries.add(entry);
        }
        PutRecordsRequest request = new PutRecordsRequest();
        request.setStreamName(streamName);
        request.setRecords(entries);
        request.getRequestClientOptions().appendUserAgent(userAgent);
        List<PutRecordsResultEntry> results = client.putRecords(request).getRecords();
        List<byte[]> failed = new ArrayList<>();
        for (int i = 0; i < results.size(); i++) {
            if (results.get(i).getErrorCode() != null) {
                failed.add(batch.get(i));
            }
        }
        return failed;
    }
}
