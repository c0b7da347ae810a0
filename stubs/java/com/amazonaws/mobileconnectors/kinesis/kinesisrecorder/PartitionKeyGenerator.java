// Small replacement, for this project, of aws-android-sdk-kinesis's PartitionKeyGenerator: gives the
// partition key that a batch of records is sent with.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

public interface PartitionKeyGenerator {
    String generatePartitionKey();
}
