package com.galdelia.service;

/**
 * Receives each event that fires for a beacon event.
 */
public interface FireEventListener {
	void onEvent(BeaconEvent beaconEvent, Event event);
}
