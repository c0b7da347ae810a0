// Small replacement, for this project, of aws-android-sdk-kinesis's PutRecordsRequest: the stream and
// the records of one PutRecords call.
package com.amazonaws.services.kinesis.model;

import com.amazonaws.AmazonWebServiceRequest;

import java.util.List;

public class PutRecordsRequest extends AmazonWebServiceRequest {
    private String streamName;
    private List<PutRecordsRequestEntry> records;

    public String getStreamName() {
        return streamName;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    public List<PutRecordsRequestEntry> getRecords() {
        return records;
    }

    public void setRecords(List<PutRecordsRequestEntry> records) {
        this.records = records;
    }
}
