package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import java.io.File;

public class KinesisRecorderFactory {
    private static final String RECORD_FILE_NAME = "kinesis_stream_records";

    /**
     * Runs the migration only when the old-format file exists. It runs on a new background thread,
     * so getRecorder can return before the migration finishes.
     */
    private static void checkUpgrade(final File directory,
                                     final KinesisRecorder kinesisRecorder) {
        File oldDirectory = new File(directory, "KinesisRecorder");
        File oldFile = new File(oldDirectory, "KinesisRecords");
        if (oldFile.isFile()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    kinesisRecorder.upgrade(directory);
                }
            }).start();
        }
    }

    /**
     * Creates a Kinesis Recorder that caches records in directory.
     *
     * @param directoryPath the directory to cache requests
     * @param config the recorder configuration
     * @param client the record sender
     * @return a {@link KinesisRecorder} with this file storage directory
     */
    public static KinesisRecorder getRecorder(
            final File directoryPath,
            final KinesisRecorderConfig config,
            final KinesisStreamRecordSender client
    ) {
        // Only the directory and config are checked here; the client is passed through as given.
        if (directoryPath == null || config == null) {
            throw new IllegalArgumentException(
                    "You must pass a non-null credentialsProvider, region, directory, and config to KinesisRecordStore"
            );
        }
        // Records are cached in a fixed file name under the directory. Storage is capped by the
        // config's maximum storage size.
        final FileRecordStore store = new FileRecordStore(directoryPath, RECORD_FILE_NAME, config.getMaxStorageSize());

        // we now need to check to see if a recording in the old format exists
        // and if so, put it in the new format
        final KinesisRecorder kinesisRecorder = new KinesisRecorder(
                client,
                store,
                config
        );
        // This runs after the recorder is built because the migration works through it.
        checkUpgrade(directoryPath, kinesisRecorder);

        return kinesisRecorder;
    }

}
