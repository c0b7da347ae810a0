/*
 * Checks BeaconEventManager's area walking, distance calculation and proximity thresholds, and
 * BleScanner's iBeacon decoding, mostly by reaching private members through reflection. setUp
 * builds an EventManager with one event on beacon (U, 1, 2) and subclasses BeaconEventManager to
 * record each detected distance. It also takes the timer task of a BeaconEventThread so onTask can
 * call that task's private methods. The JBCPManager settings the tests change are saved in setUp
 * and put back in restore, which also passes a null location to the GPS manager.
 */
package com.galdelia.service;

import static org.junit.Assert.*;

import android.location.Location;

import com.galdelia.JBCPManager;
import com.galdelia.SdkTestSupport;
import com.galdelia.scanner.BleScanner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Distance, proximity and area rules of BeaconEventManager, and the iBeacon decoding they start from. */
@RunWith(RobolectricTestRunner.class)
public class BeaconEventManagerRulesTest {
	static final String U = EventRulesTest.U;
	/**
	 * The key every BeaconEvent(U, 1, 2) built here carries, and under which the manager's
	 * lastEvents is checked.
	 */
	static final String KEY = BeaconEvent.makeKey(U, 1, 2);
	double imm, near, far;
	int type, base;
	final List<Double> detected = new ArrayList<>();
	BeaconEventManager bem;
	Object task;

	@Before
	public void setUp() throws Exception {
		imm = JBCPManager.DISTANCE_IMMEDIATE;
		near = JBCPManager.DISTANCE_NEAR;
		far = JBCPManager.DISTANCE_FAR;
		type = JBCPManager.DISTANCE_CALCULATION_TYPE;
		base = JBCPManager.BASE_TX_POWER;
		EventManager em = new EventManager(null);
		assertTrue(em.parseJsonEvents("[{\"event_id\":1,\"triggers\":["
				+ EventRulesTest.trigger(1, "", "", EventRulesTest.beacon(2, null)) + "]}]"));
		bem = new BeaconEventManager(em) {
			@Override
			public void onTargetBeaconEventDetection(BeaconEvent e) {
				detected.add(e.distance);
			}
		};
		// The constructor is looked up with the manager as its only parameter, and the new thread
		// object's timerTask is the task the tests call into.
		Constructor<?> c = Class.forName(BeaconEventManager.class.getName() + "$BeaconEventThread")
				.getDeclaredConstructor(BeaconEventManager.class);
		c.setAccessible(true);
		Object thread = c.newInstance(bem);
		Field f = thread.getClass().getDeclaredField("timerTask");
		f.setAccessible(true);
		task = f.get(thread);
	}

	@After
	public void restore() {
		JBCPManager.DISTANCE_IMMEDIATE = imm;
		JBCPManager.DISTANCE_NEAR = near;
		JBCPManager.DISTANCE_FAR = far;
		JBCPManager.DISTANCE_CALCULATION_TYPE = type;
		JBCPManager.BASE_TX_POWER = base;
		GpsManager.initGpsManager(RuntimeEnvironment.getApplication()).onLocationchanged(null);
	}

	/**
	 * With no argument it looks up the method without parameters, otherwise the one taking a
	 * single BeaconEvent; an unknown name throws NoSuchMethodException.
	 */
	Object onTask(String name, BeaconEvent... arg) throws Exception {
		Method m = task.getClass().getDeclaredMethod(name, arg.length == 0 ? new Class<?>[0] : new Class<?>[] {BeaconEvent.class});
		m.setAccessible(true);
		return m.invoke(task, (Object[]) arg);
	}

	@SuppressWarnings("unchecked")
	String area(int signal) throws Exception {
		BeaconEvent e = new BeaconEvent(U, 1, 2);
		e.signal = signal;
		ArrayList<BeaconEvent> l = (ArrayList<BeaconEvent>) onTask("checkEventRegion", e);
		// A null list means no area change and shows as "-"; otherwise each event prints as its
		// signal plus "in" or "out", as in "3out 2out".
		if (l == null) return "-";
		StringBuilder sb = new StringBuilder();
		for (BeaconEvent b : l) sb.append(b.signal).append(b.region == 1 ? "in " : "out ");
		return sb.toString().trim();
	}

	@Test
	public void checkEventRegionWalksThroughEveryAreaOnTheWay() throws Exception {
		// The first sighting reports only area 0 entered, whatever its signal. The next one climbs
		// from 1 up to its signal, and the same signal again changes nothing. A lower signal
		// leaves each area above it, top first. Signal -1 leaves every area down to 0 and removes
		// KEY from lastEvents.
		assertEquals("0in", area(2));
		assertEquals("1in 2in 3in", area(3));
		assertEquals("-", area(3));
		assertEquals("3out 2out", area(1));
		assertEquals("2in", area(2));
		assertEquals("2out 1out", area(0));
		assertEquals("-", area(0));
		assertEquals("0out", area(-1));
		assertFalse(bem.lastEvents.containsKey(KEY));
		assertEquals("0in", area(1));
		assertEquals("1in 2in 3in", area(3));
		assertEquals("3out 2out 1out 0out", area(-1));
		assertFalse(bem.lastEvents.containsKey(KEY));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void distanceCalculationTypePicksCalculatorAndDropsOldEvents() throws Exception {
		Field q = BeaconEventManager.class.getDeclaredField("holdEventQueue");
		q.setAccessible(true);
		// The queue is filled directly under KEY, so getEffectiveEvents works on exactly the four
		// events built here.
		HashMap<String, ArrayList<BeaconEvent>> hold = (HashMap<String, ArrayList<BeaconEvent>>) q.get(bem);
		// power, rssi, distance; the last one is older than EVENT_MEASUREMENT_TIME
		double[][] prd = {{-62, -60, 1}, {-60, -80, 20}, {-40, -80, 100}, {-20, -100, 1000}};
		int[] types = {0, 1, 2, 4, 5, 3};
		// 3 averages the powers within one deviation of their mean, leaving out -40; 4 copies the median by power.
		double[] expect = {9.2612, 2.8302, 11.7847, 20, 40.333, 4.1368};
		for (int i = 0; i < types.length; i++) {
			JBCPManager.DISTANCE_CALCULATION_TYPE = types[i];
			ArrayList<BeaconEvent> l = new ArrayList<>();
			for (double[] v : prd) {
				BeaconEvent e = new BeaconEvent(U, 1, 2);
				e.power = (int) v[0];
				e.rssi = (int) v[1];
				e.distance = v[2];
				// Moves this one event's time 5000 ms back.
				if (v[2] == 1000) e.eventTime -= 5000;
				l.add(e);
			}
			// Refilled each round with new events, so no round sees what an earlier one left.
			hold.put(KEY, l);
			detected.clear();
			onTask("getEffectiveEvents");
			assertEquals("type " + types[i], expect[i], detected.get(0), 0.001);
		}
	}

	@Test
	public void proximityThresholdsAreInclusiveAndFollowSettings() {
		// With the settings the test starts with, a distance equal to a boundary keeps the closer
		// proximity: 0.5 is 3, 5 is 2 and 30 is 1, and just past each it drops by one.
		double[] d = {0.5, 0.51, 5, 5.01, 30, 30.01};
		int[] p = {3, 2, 2, 1, 1, 0};
		for (int i = 0; i < d.length; i++) assertEquals("" + d[i], p[i], BeaconEventManager.distanceToProximity(d[i]));
		// Raising DISTANCE_NEAR to 10 makes 7 near (2) rather than far (1); restore puts the old
		// value back.
		JBCPManager.DISTANCE_NEAR = 10;
		assertEquals(2, BeaconEventManager.distanceToProximity(7));
	}

	@Test
	public void analyzeRawEventDecodesIBeaconRecords() throws Exception {
		Method a = BleScanner.class.getDeclaredMethod("analyzeRawEvent", int.class, byte[].class);
		a.setAccessible(true);
		BleScanner s = BleScanner.createBleScanner(null);
		// A location is set first, so the decoded event must carry latitude 35.5.
		Location loc = new Location("gps");
		loc.setLatitude(35.5);
		loc.setLongitude(139.5);
		GpsManager.initGpsManager(RuntimeEnvironment.getApplication()).onLocationchanged(loc);
		byte[] rec = SdkTestSupport.iBeaconRecord(U, 511, 32768, -59);
		// A 20 dB gap between power -59 and rssi -79 gives a distance of exactly 10.0 and signal
		// 1.
		BeaconEvent e = (BeaconEvent) a.invoke(s, -79, rec);
		assertEquals(BeaconEvent.makeKey(U, 511, 32768), e.getKey());
		assertEquals(10.0, e.distance, 1e-9);
		assertEquals(1, e.signal);
		assertEquals(-59, e.power);
		assertEquals(-79, e.rssi);
		assertEquals(35.5, e.gpsLatitude, 0);
		// A BASE_TX_POWER of -69 replaces the record's power, so the event reports -69 and signal
		// 2; with -19 the record's own -59 stays.
		JBCPManager.BASE_TX_POWER = -69;
		e = (BeaconEvent) a.invoke(s, -79, rec);
		assertEquals(-69, e.power);
		assertEquals(2, e.signal);
		JBCPManager.BASE_TX_POWER = -19;
		assertEquals(-59, ((BeaconEvent) a.invoke(s, -79, rec)).power);
		// An rssi of 0, a record one byte short and a changed header byte at index 8 each give
		// null.
		assertNull(a.invoke(s, 0, rec));
		assertNull(a.invoke(s, -79, Arrays.copyOf(rec, 29)));
		rec[8] = 0x16;
		assertNull(a.invoke(s, -79, rec));
	}
}
