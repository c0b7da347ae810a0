// Small replacement, for this project, of aws-android-sdk-kinesis's KinesisRecorderConfig: the client
// configuration of the recorder's Kinesis client and the most bytes its records may take on disk.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.ClientConfiguration;

public class KinesisRecorderConfig {
    private static final long DEFAULT_MAX_STORAGE_SIZE = 5 * 1024 * 1024;

    private final ClientConfiguration clientConfiguration;
    private long maxStorageSize = DEFAULT_MAX_STORAGE_SIZE;

    public KinesisRecorderConfig(ClientConfiguration clientConfiguration) {
        this.clientConfiguration = clientConfiguration;
    }

    public KinesisRecorderConfig withMaxStorageSize(long maxStorageSize) {
        this.maxStorageSize = maxStorageSize;
        return this;
    }

    public long getMaxStorageSize() {
        return maxStorageSize;
    }

    public ClientConfiguration getClientConfiguration() {
        return clientConfiguration;
    }
}
