// Small replacement, for this project, of aws-android-sdk-kinesis's PutRecordsResult: how many records
// failed, and one result entry per request entry, in the same order.
package com.amazonaws.services.kinesis.model;

import java.util.List;

public class PutRecordsResult {
    private Integer failedRecordCount;
    private List<PutRecordsResultEntry> records;

    public Integer getFailedRecordCount() {
        return failedRecordCount;
    }

    public void setFailedRecordCount(Integer failedRecordCount) {
        this.failedRecordCount = failedRecordCount;
    }

    public List<PutRecordsResultEntry> getRecords() {
        return records;
    }

    public void setRecords(List<PutRecordsResultEntry> records) {
        this.records = records;
    }
}
