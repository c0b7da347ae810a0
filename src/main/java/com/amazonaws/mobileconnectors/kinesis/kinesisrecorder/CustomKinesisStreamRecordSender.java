/*
 * Sends a batch of byte records to a Kinesis stream in a single PutRecords call and returns the
 * records the service rejected, so the caller can keep or resend them. Every record in one call
 * shares a single partition key, taken from the generator once per batch, so the whole batch maps
 * to one shard. Rejected records are found by position: the result entries are walked in order and
 * matched to the batch by index. This relies on the response listing entries in request order.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.amazonaws.services.kinesis.model.PutRecordsResultEntry;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomKinesisStreamRecordSender extends KinesisStreamRecordSender {

    private AmazonKinesis client;
    private String userAgent;
    private PartitionKeyGenerator partitionKeyGenerator;

    public CustomKinesisStreamRecordSender(AmazonKinesis client, String userAgent, PartitionKeyGenerator partitionKeyGenerator) {
        super(client, userAgent);
        this.client = client;
        this.userAgent = userAgent;
        this.partitionKeyGenerator = partitionKeyGenerator;
    }

    @Override
    public List<byte[]> sendBatch(String streamName, List<byte[]> batch) throws AmazonClientException {
        // A null or empty batch skips the network call and returns an immutable empty list, which
        // callers must not add to.
        if (batch == null || batch.isEmpty()) {
            return Collections.emptyList();
        }
        PutRecordsRequest putRecordsRequest = new PutRecordsRequest();
        putRecordsRequest.setStreamName(streamName);
        List<PutRecordsRequestEntry> putRecordsRequestEntryList = new ArrayList<>(batch.size());
        // The key is generated once, outside the loop, so all entries in this request carry the
        // same key.
        String partitionKey = partitionKeyGenerator.generatePartitionKey();
        for (byte[] record : batch) {
            PutRecordsRequestEntry putRecordsRequestEntry = new PutRecordsRequestEntry();
            // wrap shares the caller's array rather than copying it, so the arrays must not change
            // before the call returns.
            putRecordsRequestEntry.setData(ByteBuffer.wrap(record));
            putRecordsRequestEntry.setPartitionKey(partitionKey);
            putRecordsRequestEntryList.add(putRecordsRequestEntry);
        }
        putRecordsRequest.setRecords(putRecordsRequestEntryList);

        putRecordsRequest.getRequestClientOptions().appendUserAgent(userAgent);
        PutRecordsResult putRecordsResult = client.putRecords(putRecordsRequest);
        // Records whose result entry carries an error code are returned as failed
        List<byte[]> failedRecords;
        int i = 0;
        // The failed count only sizes the list; membership is decided by error codes below.
        failedRecords = new ArrayList<>(putRecordsResult.getFailedRecordCount());
        // Index i ties each result entry to the batch record at the same position. For example, if
        // entry 1 of 3 has an error code, only batch.get(1) is returned.
        for (PutRecordsResultEntry entry : putRecordsResult.getRecords()) {
            if (entry.getErrorCode() != null) {
                failedRecords.add(batch.get(i));
            }
            i++;
        }

        return failedRecords;
    }

}
