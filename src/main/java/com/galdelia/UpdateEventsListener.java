package com.galdelia;

/**
 * Receives the progress and the result of an event update.
 */
public interface UpdateEventsListener {
    void onProgress(int max, int value);

    void onFinished(JBCPException exception);
}
