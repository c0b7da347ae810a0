package com.galdelia;

/**
 * Receives the result of sending the logs.
 */
public interface LogEventListener {
    void onLogSend();

    void onLogError(Exception e);
}
