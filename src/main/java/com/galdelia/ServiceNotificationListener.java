package com.galdelia;

/**
 * Receives the scan service's notices.
 */
public interface ServiceNotificationListener {
    void onNotification(String message);
}
