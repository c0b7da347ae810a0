package com.galdelia;

import com.galdelia.service.BeaconEvent;

/**
 * Decides whether a detected beacon is passed on.
 */
public interface BeaconEventFilter {
    boolean filterBeaconEvent(BeaconEvent event);
}
