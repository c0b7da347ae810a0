// Small replacement, for this project, of aws-android-sdk-kinesis's PutRecordsResultEntry: a record's
// error code, null when Kinesis took the record.
package com.amazonaws.services.kinesis.model;

public class PutRecordsResultEntry {
    private String errorCode;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
