// Small replacement, for this project, of aws-android-sdk-kinesis's FileRecordStore: records kept one a
// line in a file, taking no more than a given number of bytes on disk.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.AmazonClientException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class FileRecordStore {
    private final File file;
    private final long maxStorageSize;

    FileRecordStore(File directory, String name, long maxStorageSize) {
        directory.mkdirs();
        this.file = new File(directory, name);
        this.maxStorageSize = maxStorageSize;
    }

    /**
     * Appends a record; returns false, writing nothing, when it would pass the size limit.
     */
    synchronized boolean put(String record) {
        byte[] bytes = (record + "\n").getBytes(StandardCharsets.UTF_8);
        if (file.length() + bytes.length > maxStorageSize) {
            return false;
        }
        write(bytes, true);
        return true;
    }

    synchronized List<String> readAll() {
        List<String> records = new ArrayList<>();
        if (!file.isFile()) {
            return records;
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.isEmpty()) {
                    records.add(line);
                }
            }
        } catch (IOException e) {
            throw new AmazonClientException("Unable to read the stored records", e);
        }
        return records;
    }

    /**
     * Puts the given records in place of the first count stored ones, keeping those stored after them.
     */
    synchronized void replaceFirst(int count, List<String> records) {
        List<String> stored = readAll();
        StringBuilder text = new StringBuilder();
        for (String record : records) {
            text.append(record).append('\n');
        }
        for (String record : stored.subList(count, stored.size())) {
            text.append(record).append('\n');
        }
        write(text.toString().getBytes(StandardCharsets.UTF_8), false);
    }

    private void write(byte[] bytes, boolean append) {
        try (FileOutputStream out = new FileOutputStream(file, append)) {
            out.write(bytes);
        } catch (IOException e) {
            throw new AmazonClientException("Unable to store the records", e);
        }
    }
}
