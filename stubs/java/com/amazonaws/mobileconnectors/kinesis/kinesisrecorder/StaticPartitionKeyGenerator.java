// Small replacement, for this project, of aws-android-sdk-kinesis's StaticPartitionKeyGenerator: always
// the one partition key it was given.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

public class StaticPartitionKeyGenerator implements PartitionKeyGenerator {
    private final String partitionKey;

    public StaticPartitionKeyGenerator(String partitionKey) {
        this.partitionKey = partitionKey;
    }

    @Override
    public String generatePartitionKey() {
        return partitionKey;
    }
}
