/*
 * Builds event definitions as JSON text, feeds them made-up beacon readings and GPS fixes, and
 * checks what Event.evaluate and EventManager accept. The helpers nest: beacon() goes inside
 * trigger(), trigger() strings go inside event() or a hand-built events array, and be() makes the
 * readings they are matched against. gps() pushes fixes into the manager that initGpsManager
 * returns for the application. clearGps pushes null after every test, so a later test starts
 * without a fix.
 */
package com.galdelia.service;

import static org.junit.Assert.*;

import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules Event and EventManager fire by: trigger kinds, location checks, conditions, priority. */
@RunWith(RobolectricTestRunner.class)
public class EventRulesTest {
	/**
	 * Used by both definitions and readings. beacon() writes it in lower case while be() passes it
	 * unchanged, so the matches asserted below expect the uuid comparison to ignore letter case.
	 */
	static final String U = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

	/**
	 * beacon_id and minor both equal minor, under major 1. A non-null locationCheck is raw JSON
	 * members appended after a comma, such as a location_check and a location object.
	 */
	static String beacon(int minor, String locationCheck) {
		return "{\"beacon_id\":" + minor + ",\"uuid\":\"" + U.toLowerCase() + "\",\"major\":1,\"minor\":" + minor
				+ (locationCheck == null ? "" : "," + locationCheck) + "}";
	}

	/**
	 * type holds flag members such as "signal":true inside braces, so an empty type gives {}.
	 * extra holds condition members and is left out when empty. beacons is the inside of the
	 * array, so an empty string gives a trigger with no beacons.
	 */
	static String trigger(int id, String type, String extra, String beacons) {
		return "{\"trigger_id\":" + id + ",\"type\":{" + type + "}" + (extra.isEmpty() ? "" : "," + extra)
				+ ",\"beacons\":[" + beacons + "]}";
	}

	/**
	 * Wraps the trigger strings in one event with id 1 and priority 1. A null condition leaves out
	 * trigger_condition entirely.
	 */
	static Event event(String condition, String... triggers) throws Exception {
		return new Event(new JSONObject("{\"event_id\":1,\"priority\":1,\"triggers\":[" + String.join(",", triggers) + "]"
				+ (condition == null ? "" : ",\"trigger_condition\":" + condition) + ",\"action_data\":{\"a\":1}}"));
	}

	/**
	 * signal and region are set straight on the fields after construction.
	 */
	static BeaconEvent be(int minor, int signal, int region) {
		BeaconEvent b = new BeaconEvent(U, 1, minor);
		b.signal = signal;
		b.region = region;
		return b;
	}

	/**
	 * Backdates the fix's time stamp: an age of 90 gives a time 90 000 ms before now, which the
	 * term_of_validity checks compare against.
	 */
	static void gps(double lat, double lon, long ageSeconds) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis() - ageSeconds * 1000);
		GpsManager.initGpsManager(RuntimeEnvironment.getApplication()).onLocationchanged(l);
	}

	@After
	public void clearGps() {
		GpsManager.initGpsManager(RuntimeEnvironment.getApplication()).onLocationchanged(null);
	}

	@Test
	public void signalAndRegionTriggersMatchBeaconSignalRegionAndId() throws Exception {
		// Both flags are set, so both conditions must match. NEAR is upper case here and near is
		// lower case in later triggers, and both match signal 2. A signal of 3, a region of 2 or
		// minor 3 each fails.
		Event e = event(null, trigger(1, "\"signal\":true,\"region\":true",
				"\"signal_condition\":\"NEAR\",\"region_condition\":\"in\"", beacon(2, null)));
		assertTrue(e.evaluate(be(2, 2, 1)));
		// firstHitTrigger is the very trigger object parsed into cTriggers.
		assertSame(e.cTriggers[0], e.firstHitTrigger);
		assertFalse(e.evaluate(be(2, 3, 1)));
		assertFalse(e.evaluate(be(2, 2, 2)));
		assertFalse(e.evaluate(be(3, 2, 1)));
		// Here area pairs with signal 0 but not 1, and out pairs with region 2.
		Event area = event(null, trigger(1, "\"signal\":true,\"region\":true",
				"\"signal_condition\":\"area\",\"region_condition\":\"out\"", beacon(2, null)));
		assertTrue(area.evaluate(be(2, 0, 2)));
		assertFalse(area.evaluate(be(2, 1, 2)));
	}

	@Test
	public void timeAndDatetimeRangesHaveInclusiveBounds() throws Exception {
		// The start "9:5" has a one-digit minute, and the table below expects it to be read as
		// 9:05.
		Event e = event(null, trigger(1, "\"time\":true", "\"time\":{\"start\":\"9:5\",\"end\":\"18:00\"}", beacon(2, null)));
		Event.TimeRange t = e.cTriggers[0].cTimeRange;
		Calendar c = Calendar.getInstance();
		int[][] hm = {{9, 4}, {9, 5}, {18, 0}, {18, 1}, {0, 0}};
		boolean[] in = {false, true, true, false, false};
		for (int i = 0; i < hm.length; i++) {
			// Every time is taken at second 30. So 18:00:30 being in range shows the end bound
			// covers its whole minute, while 9:04:30 stays out.
			c.set(2024, 0, 1, hm[i][0], hm[i][1], 30);
			assertEquals(hm[i][0] + ":" + hm[i][1], in[i], t.isInRange(c.getTime()));
		}
		// 0:0 to 24:00 spans the whole day, so this holds whenever the test runs. be(2, 0, 2) has
		// no signal or region flag to meet.
		assertTrue(event(null, trigger(1, "\"time\":true", "\"time\":{\"start\":\"0:0\",\"end\":\"24:00\"}",
				beacon(2, null))).evaluate(be(2, 0, 2)));
		long now = System.currentTimeMillis() / 1000;
		// Bounds are seconds since the epoch. The format quotes start and leaves end bare, so both
		// forms must parse.
		String dt = "\"datetime\":{\"start\":\"%d\",\"end\":%d}";
		assertTrue(event(null, trigger(1, "\"datetime\":true", String.format(dt, now - 60, now + 60),
				beacon(2, null))).evaluate(be(2, 0, 2)));
		assertFalse(event(null, trigger(1, "\"datetime\":true", String.format(dt, now + 100, now + 200),
				beacon(2, null))).evaluate(be(2, 0, 2)));
		Event.DateTimeRange d = event(null, trigger(1, "\"datetime\":true", String.format(dt, 100, 200),
				beacon(2, null))).cTriggers[0].cDatetimeRange;
		// Both ends are inclusive: 100 and 200 are in, 99 and 201 are out.
		assertTrue(d.isInRange(100) && d.isInRange(200));
		assertFalse(d.isInRange(99) || d.isInRange(201));
	}

	@Test
	public void locationCheckNeedsFixWithinDistanceAndTerm() throws Exception {
		String loc = "\"location\":{\"latitude\":\"35.0\",\"longitude\":\"139.0\"}";
		// Types 1 and 2 differ in the fix's age. Later asserts show type 2 rejecting a 90 s old
		// fix against a term of 60, while type 1 still accepts it.
		Event near = event(null, trigger(1, "", "", beacon(2,
				"\"location_check\":{\"type\":1,\"distance\":100,\"term_of_validity\":60}," + loc)));
		Event fresh = event(null, trigger(1, "", "", beacon(2,
				"\"location_check\":{\"type\":2,\"distance\":100,\"term_of_validity\":60}," + loc)));
		assertFalse("no fix", near.evaluate(be(2, 0, 2)));
		// A degree of latitude is about 111 km, so 0.0005 degrees is about 56 m, inside the 100 m
		// distance.
		gps(35.0005, 139.0, 0); // about 56 m north
		assertTrue(near.evaluate(be(2, 0, 2)));
		// Neither axis alone exceeds 100 m (about 80 m north and 66 m east at latitude 35), yet
		// the check fails. So the distance is measured between the points, not per axis.
		gps(35.00072, 139.00072, 0); // 80 m on each axis, 113 m away
		assertFalse(near.evaluate(be(2, 0, 2)));
		gps(35.0, 138.999, 0); // about 111 m west
		assertFalse(near.evaluate(be(2, 0, 2)));
		// Same spot as the passing fix, but 50 s old, within the 60 s term.
		gps(35.0005, 139.0, 50);
		assertTrue(fresh.evaluate(be(2, 0, 2)));
		gps(35.0005, 139.0, 90);
		assertFalse("stale fix", fresh.evaluate(be(2, 0, 2)));
		assertTrue("near fix, no term", near.evaluate(be(2, 0, 2)));
		// Without both coordinates the check is off.
		clearGps();
		// No fix is set, which fails a live check. The trigger still holds, so the location with
		// only a latitude switched the check off even at a distance of 1.
		assertTrue(event(null, trigger(1, "", "", beacon(2,
				"\"location_check\":{\"type\":1,\"distance\":1},\"location\":{\"latitude\":\"35.0\"}")))
				.evaluate(be(2, 0, 2)));
	}

	@Test
	public void triggerConditionsCombineTriggersById() throws Exception {
		// t1 needs near (signal 2) and t2 needs in (region 1), both on minor 2.
		String t1 = trigger(1, "\"signal\":true", "\"signal_condition\":\"near\"", beacon(2, null));
		String t2 = trigger(2, "\"region\":true", "\"region_condition\":\"in\"", beacon(2, null));
		Event and = event("{\"$and\":[1,2]}", t1, t2);
		assertTrue("$and over two holding triggers", and.evaluate(be(2, 2, 1)));
		assertFalse(and.evaluate(be(2, 3, 1)));
		assertFalse(and.evaluate(be(2, 2, 2)));
		// Ids may be strings, and their order inside $and does not matter.
		Event strIds = event("{\"$and\":[\"2\",\"1\"]}", t1, t2);
		assertTrue(strIds.evaluate(be(2, 2, 1)));
		assertFalse(strIds.evaluate(be(2, 2, 2)));
		Event or = event("{\"$or\":[1,2]}", t1, t2);
		// Under $or, a reading with signal 3 and region 1 holds through t2 alone.
		assertTrue(or.evaluate(be(2, 3, 1)));
		JSONArray matched = or.getMatchedBeaconJson(be(2, 3, 1));
		assertEquals("only the hit trigger, first and again", 2, matched.length());
		assertEquals(2, matched.getJSONObject(1).getInt("trigger_id"));
		assertTrue(or.evaluate(be(2, 2, 2)));
		assertFalse(or.evaluate(be(2, 3, 2)));
		// $seq lists 2 before 1, yet one reading meeting both passes, and missing either one fails
		// it.
		Event seq = event("{\"$seq\":[2,1]}", t1, t2);
		assertTrue(seq.evaluate(be(2, 2, 1)));
		assertFalse(seq.evaluate(be(2, 3, 1)));
		assertFalse(seq.evaluate(be(2, 2, 2)));
		String t3 = trigger(3, "\"signal\":true", "\"signal_condition\":\"immediate\"", beacon(2, null));
		Event nested = event("{\"$and\":[{\"$or\":[1,3]},2]}", t1, t2, t3);
		// t3's immediate matches signal 3 where t1's near does not, so the $or holds through t3
		// and $and then needs region 1 from t2. Signal 1 meets neither near nor immediate.
		assertTrue(nested.evaluate(be(2, 3, 1)));
		assertFalse(nested.evaluate(be(2, 1, 1)));
		assertFalse(nested.evaluate(be(2, 3, 2)));
		// An object with no operator is a leaf that names no trigger: it never holds.
		assertFalse(event("{\"trigger\":1}", t1, t2).evaluate(be(2, 2, 1)));
	}

	@Test
	public void copiesAndTriggersWithoutBeaconsReportTheirHit() throws Exception {
		// Without a condition, a first trigger with no beacons holds on its own.
		Event open = event(null, trigger(1, "", "", ""), trigger(2, "", "", beacon(2, null)));
		// Trigger 1 has an empty type and no beacons, so it needs nothing from the reading and is
		// the trigger reported.
		assertTrue(open.evaluate(be(2, 0, 2)));
		assertEquals(1, open.makeHitEvent().getJSONArray("triggers").getJSONObject(0).getInt("trigger_id"));
		// The hit trigger has no beacons, so the matched list is empty even though minor 2 sits on
		// trigger 2.
		assertEquals(0, open.getMatchedBeaconJson(be(2, 0, 2)).length());
		// A copy evaluates the beacon event that it is given.
		Event e = event(null, trigger(1, "\"signal\":true", "\"signal_condition\":\"near\"", beacon(2, null)));
		// copy() shares the parsed triggers: its hit trigger is the same object as the original's
		// first trigger.
		Event copy = e.copy();
		assertTrue(copy.evaluate(be(2, 2, 1)));
		assertSame(e.cTriggers[0], copy.firstHitTrigger);
		// Its beacon has no location_check, so its report has no location.
		JSONObject hit = copy.makeHitEvent().getJSONArray("triggers").getJSONObject(0).getJSONArray("beacons").getJSONObject(0);
		assertEquals(2, hit.getInt("minor"));
		assertFalse(hit.has("location"));
		// The copy still rejects a reading that misses near.
		assertFalse(copy.evaluate(be(2, 3, 1)));
	}

	@Test
	public void matchingEventsFireInPriorityThenDefinitionOrder() throws Exception {
		final List<Integer> fired = new ArrayList<>();
		// Records event ids in the order EventManager fires them.
		EventManager m = new EventManager(new FireEventListener() {
			@Override
			public void onEvent(BeaconEvent beaconEvent, Event event) {
				fired.add(event.cEvent_id);
			}
		});
		// t needs far, which the scan's signal 1 meets. tOther needs near, which it does not, so
		// only event 14 fails.
		String t = trigger(1, "\"signal\":true", "\"signal_condition\":\"far\"", beacon(2, null));
		String tOther = trigger(1, "\"signal\":true", "\"signal_condition\":\"near\"", beacon(2, null));
		// Pairs of event id and priority. A lower number fires first, so priorities 1, 1, 2, 2, 3
		// give 11, 13, 12, 15, 10, with ties kept in definition order.
		int[][] idPrio = {{10, 3}, {11, 1}, {12, 2}, {13, 1}, {14, 0}};
		StringBuilder sb = new StringBuilder("[");
		for (int[] ip : idPrio) {
			sb.append("{\"event_id\":").append(ip[0]).append(",\"priority\":").append(ip[1])
					.append(",\"triggers\":[").append(ip[0] == 14 ? tOther : t).append("]},");
		}
		// The list closes as a bare JSON array, while the other calls wrap events in an object,
		// and the test expects both shapes to parse.
		sb.append("{\"event_id\":15,\"priority\":2,\"triggers\":[").append(t).append("]}]");
		// Truncated JSON is refused with false.
		assertFalse(m.parseJsonEvents("{\"events\":[oops"));
		assertTrue(m.parseJsonEvents(sb.toString()));
		// Only minor 2 appears in any trigger, so only its key is a target.
		assertTrue(m.isTargetBeacon(BeaconEvent.makeKey(U, 1, 2)));
		assertFalse(m.isTargetBeacon(BeaconEvent.makeKey(U, 1, 3)));
		m.scanEventDefinition(new ArrayList<>(Arrays.asList(be(2, 1, 1))));
		assertEquals(Arrays.asList(11, 13, 12, 15, 10), fired);
		fired.clear();
		// Two triggers on one beacon: the event is looked up, and fires, once.
		assertTrue(m.parseJsonEvents("{\"events\":[{\"event_id\":20,\"priority\":5,\"triggers\":[" + t + "," + tOther + "]}]}"));
		// Both readings share one beacon key. Signal 1 meets t and signal 2 meets tOther.
		m.scanEventDefinition(new ArrayList<>(Arrays.asList(be(2, 1, 1), be(2, 2, 1))));
		assertEquals(Arrays.asList(20), fired);
	}
}
