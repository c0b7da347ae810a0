package com.galdelia;

import org.json.JSONObject;

/**
 * Receives the events that fire while scanning.
 */
public interface FireEventListener {
    void fireEvent(JSONObject event);
}
