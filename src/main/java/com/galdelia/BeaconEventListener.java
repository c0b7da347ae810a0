package com.galdelia;

import com.galdelia.service.BeaconEvent;

/**
 * Receives the beacons that the scan detects.
 */
public interface BeaconEventListener {
    void targetBeaconDetected(BeaconEvent event);

    void nonTargetBeaconDetected(BeaconEvent event);
}
