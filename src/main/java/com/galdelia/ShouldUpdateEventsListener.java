package com.galdelia;

import java.util.Map;

/**
 * Decides whether the event definitions are updated.
 */
public interface ShouldUpdateEventsListener {
    boolean shouldUpdate(Map<String, Object> args);
}
