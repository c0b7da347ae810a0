// Small replacement, for this project, of aws-android-sdk-kinesis's AmazonKinesis: the calls this
// project makes to Kinesis.
package com.amazonaws.services.kinesis;

import com.amazonaws.regions.Region;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsResult;

public interface AmazonKinesis {
    void setRegion(Region region);

    PutRecordsResult putRecords(PutRecordsRequest putRecordsRequest);
}
