/*
 * Collects BLE scan samples per beacon key and, once per EVENTS_MEASUREMENT_INTERVAL, reduces each
 * beacon's recent samples to one event with distance and proximity. start() creates the scanner
 * and a BeaconEventThread whose java.util.Timer runs BeaconEventAnalyzeTimerTask. Each tick moves
 * scanner events into holdEventQueue, drops samples older than EVENT_MEASUREMENT_TIME, passes the
 * rest through an optional remote filter, and reduces them with the DistanceCalculator chosen by
 * JBCPManager.DISTANCE_CALCULATION_TYPE. For target beacons, checkEventRegion compares the result
 * with lastEvents and yields enter and exit transitions, one per area crossed, which go to
 * onBeaconEventAreaChangeDetection. stop() sets managerIsStopping first, and the timer and stop()
 * share holdEventQueue as their lock.
 */
package com.galdelia.service;

import android.os.RemoteException;
import android.util.Log;

import com.galdelia.JBCPBeaconEventFilterAIDL;
import com.galdelia.JBCPManager;
import com.galdelia.scanner.BleScanner;
import com.galdelia.util.Util;
import com.google.android.gms.ads.purchase.InAppPurchaseActivitya;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

/**
 * Make a service for checking BeaconEvent.
 * Scan with J-BCONTROL Scanner, analyze event, and notification them.
 * State changes are also notified.
 */
public class BeaconEventManager {
	
    private static final String TAG = "BeaconEventManager";
    
    public static final boolean SEQUENTIAL_EVENT = true;
    /**
     * Period of the analysis timer. Each tick reduces the samples gathered so far to one event per
     * beacon.
     */
    public static final long EVENTS_MEASUREMENT_INTERVAL = 1000; // milliseconds
    /**
     * Age limit for samples at each tick: 1000 * 4 = 4000 ms, so each calculation uses about the
     * last four ticks of readings. It is static and not final, so a change affects every instance.
     */
    protected static int EVENT_MEASUREMENT_TIME = (int) (EVENTS_MEASUREMENT_INTERVAL * 4);
    private static final int EVENT_BREAKOUT_TIME = 10000; // milliseconds without events before a beacon counts as lost
    
    /**
     * Monitor held by setJBCPBeaconEventFilterAIDL while it replaces the filter.
     */
    private Object lockBeaconEventFilterObject = new Object();
    /**
     * Optional remote filter asked about every unexpired sample. While it is null, every unexpired
     * sample is kept.
     */
    private JBCPBeaconEventFilterAIDL beaconEventFilterAIDL = null;
    
    
    /**
     * Indexed by the proximity values 0 to 3 listed at distanceToProximity. getProximityText maps
     * negative values to the first entry.
     */
    private static final String[] PROXIMITY_STRING = { "unknown", "far", "near", "immediate" };
    
    /**
     * Link getting event and creating event.
     */
    private EventManager eventManager;
    /**
     * Non-null only between start() and stop(). start() treats null as "not running", so a second
     * start() call does nothing.
     */
    private BleScanner bleScanner;
    
    /**
     * Processing for beacon events.
     * This is necessary to make the main thread not interfered
     */
    private BeaconEventThread beaconEventThread;
    /**
     * Received events held per beacon key until they are analyzed.
     */
    private final HashMap<String, ArrayList<BeaconEvent>> holdEventQueue;
    /**
     * A stop request for EventManager is being accepted.
     */
    private boolean managerIsStopping;
    
    /**
     * Last area state of each beacon, keyed by beacon key.
     */
    public HashMap<String, BeaconEvent> lastEvents;
    
    /**
     * @param eventManager event manager used to decide target beacons
     */
    public BeaconEventManager(EventManager eventManager) {
        // The constructor only prepares empty state. Nothing is scanned until start() is called.
        this.eventManager = eventManager;
        // holdEventQueue is final because it is also the lock shared by the timer task and stop().
        // Replacing the map would break that exclusion.
        this.holdEventQueue = new HashMap<>();
        this.lastEvents = new HashMap<String, BeaconEvent>();
        this.bleScanner = null;
        this.beaconEventThread = null;
        this.managerIsStopping = false;
    }
    
    /**
     * Base class for calculating distance (meter) from rssi and power
     * Description of calculation method
     * The number of events in the event log is n.
     * d: distance
     * A: Tx Power
     * p: Path-Loss
     * r: RSSI
     * rx: RSSI value of the xth event
     * ax: Tx Power value of xth event
     * Relationship between distance and path loss
     *  r = A - 10 * p * Log10(d)
     *  Log10(d) = (A - r) / (10 * p)
     *  d = 10 ^ ((A - r) / (10 * p))
     * Average of RSSI
     *  (r1 + r2 + ... + rn) / n
     */
    private class DistanceCalculator {
        /**
         * Calculate distance from BeaconEvent list.
         * 
         * @param eventName beacon key
         * @param eventList  beaconEvent
         * 
         * @return BeaconEvent which calculated distance and proximity.
         */
        BeaconEvent calculate(String eventName, ArrayList<BeaconEvent> eventList) {
            // Placeholder result. Every entry of distanceCalculator overrides calculate, and the
            // analysis loop calls it only with a non-empty list.
            return null;
        }
    }
    
    /** Store available distance calculation methods in factory */
    private DistanceCalculator distanceCalculator[] = {
        // 0
        new DistanceCalculator() {
            // Arithmetic means of power and rssi feed the log-distance formula with path-loss
            // exponent 2. The divisor 20 is 10 * p with p = 2.
            @Override
            BeaconEvent calculate(String eventName, ArrayList<BeaconEvent> eventList) {
                // The caller guarantees at least one event. With an empty list the divisions below
                // would produce NaN.
                int recordCount = eventList.size();
                
                // Get average of rssi, power from event log.
                double aveRssi = 0.0;
                double averPower = 0.0;
                
                Double gpsLatitude = null;
                Double gpsLongitude = null;
                // GPS comes from the last event in list order that has both latitude and
                // longitude. If no event has both, the coordinates stay null.
                for (BeaconEvent event : eventList) {
                    averPower += event.power;
                    aveRssi += event.rssi;
                    
                    if ((event.gpsLatitude != null) && (event.gpsLongitude != null)) {
                        gpsLatitude = event.gpsLatitude;
                        gpsLongitude = event.gpsLongitude;
                    }
                }
                averPower = averPower / recordCount;
                aveRssi = aveRssi / recordCount;
                
                BeaconEvent calculateEvent = new BeaconEvent(eventName);
                // Example: average power -59 and average rssi -69 give (-59 + 69) / 20 = 0.5, so
                // distance = 10^0.5 ≈ 3.16 m. An rssi stronger than the power gives a distance
                // below 1 m.
                calculateEvent.distance = Math.pow(10, (averPower - aveRssi) / 20.0);
                calculateEvent.region = JBCPManager.ENTER_REGION;
                calculateEvent.signal = distanceToProximity(calculateEvent.distance);
                
                // The (int) casts truncate toward zero, so an average of -59.6 is stored as -59.
                calculateEvent.power = (int) averPower;
                calculateEvent.rssi = (int) aveRssi;
                
                calculateEvent.gpsLatitude = gpsLatitude;
                calculateEvent.gpsLongitude = gpsLongitude;
                
                return calculateEvent;
            }
            
        },
        // 1
        new DistanceCalculator() {
            // Combines the per-sample distances with a harmonic mean instead of recomputing from
            // power. It then back-derives a power value consistent with that distance.
            @Override
            BeaconEvent calculate(String eventName, ArrayList<BeaconEvent> eventList) {
                // Apply only distance
                double harmonicMeanOfDistance = 0.0;
                // Apply only rssi
                double aveRssi = 0.0;
                
                Double gpsLatitude = null;
                Double gpsLongitude = null;
                for (BeaconEvent event : eventList) {
                    // A sample with distance 0 makes this sum infinite and the resulting distance
                    // 0.
                    harmonicMeanOfDistance += 1.0 / event.distance;
                    aveRssi += event.rssi;
                    
                    if ((event.gpsLatitude != null) && (event.gpsLongitude != null)) {
                        gpsLatitude = event.gpsLatitude;
                        gpsLongitude = event.gpsLongitude;
                    }
                }
                aveRssi = aveRssi / eventList.size();
                
                BeaconEvent calculateEvent = new BeaconEvent(eventName);
                // distance
                calculateEvent.distance = eventList.size() / harmonicMeanOfDistance;
                calculateEvent.region = JBCPManager.ENTER_REGION;
                calculateEvent.signal = distanceToProximity(calculateEvent.distance);
                // rssi
                calculateEvent.rssi = (int) aveRssi;
                // power
                double averPower = aveRssi + 20.0 * Math.log10(calculateEvent.distance);
                calculateEvent.power = (int) averPower;
                
                calculateEvent.gpsLatitude = gpsLatitude;
                calculateEvent.gpsLongitude = gpsLongitude;
                
                return calculateEvent;
            }
        },
        // 2
        new DistanceCalculator() {
            // Uses the same formula as entry 0, but the power term is the harmonic mean of the
            // samples' power values. Rssi is still averaged arithmetically.
            BeaconEvent calculate(String eventName, ArrayList<BeaconEvent> eventList) {
                // Harmonic mean of power
                double harmonicMeanOfPower = 0.0;
                // Average of rssi
                double aveRssi = 0.0;
                
                Double gpsLatitude = null;
                Double gpsLongitude = null;
                for (BeaconEvent event : eventList) {
                    // For negative powers the reciprocals are negative, and so is the resulting
                    // mean. A power of 0 makes the sum infinite and the mean 0.
                    harmonicMeanOfPower += 1.0 / event.power;
                    aveRssi += event.rssi;
                    
                    if ((event.gpsLatitude != null) && (event.gpsLongitude != null)) {
                        gpsLatitude = event.gpsLatitude;
                        gpsLongitude = event.gpsLongitude;
                    }
                }
                // Example: powers -60 and -58 give 2 / (-1/60 - 1/58) ≈ 2 / -0.0339 ≈ -58.98,
                // which is stored below as -58.
                harmonicMeanOfPower = eventList.size() / harmonicMeanOfPower;
                aveRssi = aveRssi / eventList.size();
                
                BeaconEvent calculateEvent = new BeaconEvent(eventName);
                calculateEvent.distance = Math.pow(10.0, (harmonicMeanOfPower - aveRssi) / 20.0);
                calculateEvent.region = JBCPManager.ENTER_REGION;
                calculateEvent.signal = distanceToProximity(calculateEvent.distance);
                
                calculateEvent.power = (int) harmonicMeanOfPower;
                calculateEvent.rssi = (int) aveRssi;
                
                calculateEvent.gpsLatitude = gpsLatitude;
                calculateEvent.gpsLongitude = gpsLongitude;
                
                return calculateEvent;
            }
        },
        // 3
        // Average of power within a deviation band widened step by step, for outlier removal
        new DistanceCalculator() {
            // Drops power outliers. Only samples whose power lies within k standard deviations of
            // the mean power are kept, with k tried from 1 up to 6, and the mean of the kept
            // powers is used in the distance formula.
            @Override
            BeaconEvent calculate(String eventName, ArrayList<BeaconEvent> eventList) {
                int recordCount = eventList.size();
                
                // Get average of rssi, power from event log.
                double aveRssi = 0.0;
                double averPower = 0.0;
                
                Double gpsLatitude = null;
                Double gpsLongitude = null;
                for (BeaconEvent event : eventList) {
                    averPower += event.power;
                    aveRssi += event.rssi;
                    
                    if ((event.gpsLatitude != null) && (event.gpsLongitude != null)) {
                        gpsLatitude = event.gpsLatitude;
                        gpsLongitude = event.gpsLongitude;
                    }
                }
                averPower = averPower / recordCount;
                aveRssi = aveRssi / recordCount;
                
                double standardDeviation = 0.0;
                
                for (BeaconEvent event : eventList) {
                    double difference = (event.power - averPower);
                    standardDeviation += difference * difference;
                }
                // Population standard deviation: the sum of squares is divided by n, not n - 1.
                standardDeviation = Math.sqrt(standardDeviation / recordCount);
                
                int deviationRate = 1;
                int count = 0;
                double bandAveragePower = 0.0;
                
                // Widens the band until at least one sample falls in it or k passes 6. The mean
                // squared deviation equals the variance, so some sample normally lies within one
                // deviation and the first pass usually ends the loop.
                while (count == 0 && deviationRate <= 6) {
                    
                    bandAveragePower = 0.0;
                    count = 0;
                    
                    for (BeaconEvent event : eventList) {
                        boolean useEvent = false;
                        // The upper bound is tested first and the lower bound can then reject. A
                        // sample is kept exactly when mean - k*sd <= power <= mean + k*sd.
                        if (event.power <= averPower + deviationRate * standardDeviation) {
                            useEvent = true;
                        }
                        if (event.power < averPower - deviationRate * standardDeviation) {
                            useEvent = false;
                        }
                        if (useEvent == true) {
                            count++;
                            bandAveragePower += event.power;
                        }
                    }
                    // Example: powers -60, -59, -58, -70 have mean -61.75 and sd ≈ 4.82. The k = 1
                    // band ≈ [-66.57, -56.93] keeps the first three, so the band average is -59
                    // and -70 is ignored.
                    deviationRate++;
                }
                
                BeaconEvent calculateEvent = null;
                // If no sample fell into any band, no event is built and null is returned.
                if (count != 0) {
                    bandAveragePower = bandAveragePower / count;
                    calculateEvent = new BeaconEvent(eventName);
                    // Only power is filtered. aveRssi still averages every sample, including those
                    // outside the band.
                    calculateEvent.distance = Math.pow(10.0, (bandAveragePower - aveRssi) / 20.0);
                    calculateEvent.region = InAppPurchaseActivitya.a;
                    calculateEvent.signal = distanceToProximity(calculateEvent.distance);
                    
                    calculateEvent.power = (int) bandAveragePower;
                    calculateEvent.rssi = (int) aveRssi;
                    
                    calculateEvent.gpsLatitude = gpsLatitude;
                    calculateEvent.gpsLongitude = gpsLongitude;
                }
                
                return calculateEvent;
            }
        },
        // 4
        new DistanceCalculator() {
            // Select by power median
            private BeaconEvent selectMedian(ArrayList<BeaconEvent> eventList, int index) {
                // Selects by power rank (0-based, ascending) like quickselect. The event at
                // position index is the pivot, and the list is split into strictly lower and
                // strictly higher powers. The answer is then the pivot's nearest neighbour, the
                // pivot itself, or a recursive search in one side. Events whose power equals the
                // pivot's go into neither list and share its ranks.
                BeaconEvent medianEvent = eventList.get(index);
                ArrayList<BeaconEvent> upperEventList = new ArrayList<BeaconEvent>();
                ArrayList<BeaconEvent> lowerEventList = new ArrayList<BeaconEvent>();
                BeaconEvent lowerEvent = null;
                BeaconEvent upperEvent = null;
                
                for (BeaconEvent event : eventList) {
                    if (event.power < medianEvent.power) {
                        lowerEventList.add(event);
                        // Tracks the highest power below the pivot and the lowest above it. These
                        // are the candidates for the ranks just beside the pivot's group.
                        if (lowerEvent == null || event.power > lowerEvent.power) {
                            lowerEvent = event;
                        }
                    } else if (event.power > medianEvent.power) {
                        upperEventList.add(event);
                        if (upperEvent == null || event.power < upperEvent.power) {
                            upperEvent = event;
                        }
                    }
                }
                
                // index is the wanted rank by power: the lower list holds ranks below
                // lowerEventList.size(), the upper list ranks from eventList.size() -
                // upperEventList.size(). If no branch matches, the pivot event at index has it.
                int upperStart = eventList.size() - upperEventList.size();
                // Example: powers -60, -70, -58, -65, -62 with index 2. Pivot -58 leaves four
                // lower values, so the search recurses into them with index 2. There, pivot -65
                // has one lower and two upper values, upperStart = 2 equals index, and the lowest
                // upper value -62 is returned. That matches the sorted order -70, -65, -62, -60,
                // -58.
                if (lowerEventList.size() == index + 1) {
                    medianEvent = lowerEvent;
                } else if (upperStart == index) {
                    medianEvent = upperEvent;
                } else if (lowerEventList.size() > index + 1) {
                    upperEventList.clear();
                    medianEvent = selectMedian(lowerEventList, index);
                } else if (upperStart < index) {
                    lowerEventList.clear();
                    // The upper list starts at rank upperStart, so the wanted rank inside it is
                    // index - upperStart.
                    medianEvent = selectMedian(upperEventList, index - upperStart);
                }
                
                return medianEvent;
            }
            
            @Override
            BeaconEvent calculate(String eventName, ArrayList<BeaconEvent> eventList) {
                int recordCount = eventList.size();
                
                // Rank n / 2 is the middle for odd n and the upper of the two middle values for
                // even n. For example, 4 events select the third-lowest power.
                BeaconEvent event = selectMedian(eventList, recordCount / 2);
                // Returns a copy of the chosen sample instead of a newly built event. eventName is
                // not used, and distance, proximity and GPS are whatever that copy carries rather
                // than averages.
                BeaconEvent calculateEvent = event.copy();
                
                return calculateEvent;
            }
            
        },
        // 5
        new DistanceCalculator() {
            // Plain arithmetic means of power, rssi and per-sample distance. The distance is not
            // recomputed from power and rssi.
            @Override
            BeaconEvent calculate(String eventName, ArrayList<BeaconEvent> eventList) {
                // Take the average values of rssi, power, distance, of all inputs
                double aveRssi = 0.0;
                double aveDistance = 0.0;
                double aveOfPower = 0.0;
                
                Double gpsLatitude = null;
                Double gpsLongitude = null;
                for (BeaconEvent event : eventList) {
                    aveOfPower += event.power;
                    aveRssi += event.rssi;
                    // Distances are averaged directly, so one far reading pulls the result more
                    // than the harmonic mean of entry 1 does. Here 1 m and 3 m average to 2 m.
                    aveDistance += event.distance;
                    
                    if ((event.gpsLatitude != null) && (event.gpsLongitude != null)) {
                        gpsLatitude = event.gpsLatitude;
                        gpsLongitude = event.gpsLongitude;
                    }
                }
                aveOfPower = aveOfPower / eventList.size();
                aveRssi = aveRssi / eventList.size();
                aveDistance = aveDistance / eventList.size();
                
                BeaconEvent calculateEvent = new BeaconEvent(eventName);
                // distance
                calculateEvent.distance = aveDistance;
                calculateEvent.region = JBCPManager.ENTER_REGION;
                calculateEvent.signal = distanceToProximity(calculateEvent.distance);
                // power
                calculateEvent.power = (int) aveOfPower;
                // rssi
                calculateEvent.rssi = (int) aveRssi;
                
                calculateEvent.gpsLongitude = gpsLongitude;
                calculateEvent.gpsLatitude = gpsLatitude;
                
                return calculateEvent;
            }
        },
    };
    
    /**
     * BeaconEventThread
     * The processing for beacon RSSI signal keeps a thread referred to as a beacon event.
     */
    private class BeaconEventThread extends Thread {
        /**
         * Holds one permit. A timer tick that finds it taken skips its work instead of starting a
         * second analysis alongside the first.
         */
        private Semaphore semaphore;
        /**
         * Monitor for stopped and timer. run() waits on it and stopBeaconEventThread notifies it.
         */
        private Object lockObject;
        /**
         * A single task instance created with the thread. The timer started in run() schedules it.
         */
        private BeaconEventAnalyzeTimerTask timerTask;
        private Timer timer;
        /**
         * Set by stopBeaconEventThread and checked by run() while both hold lockObject.
         */
        private boolean stopped;
        
        /**
         * Nothing is scheduled here. run() creates the timer once start() is called on the thread.
         */
        public BeaconEventThread() {
            super();
            this.semaphore = new Semaphore(1, false);
            this.timerTask = new BeaconEventAnalyzeTimerTask();
            this.lockObject = new Object();
            this.timer = null;
        }
        
        private void stopBeaconEventThread() {
            synchronized (this.lockObject) {
                // Under the lock, a stop that comes before run() keeps it from starting the timer.
                this.stopped = true;
                if (this.timer != null) {
                    // Timer.cancel discards future runs but does not abort one already executing.
                    // Such a run sees managerIsStopping instead.
                    this.timer.cancel();
                    this.timer = null;
                }
                // Wakes run(), which is parked in wait(), so the thread ends.
                this.lockObject.notify();
            }
        }
        
        @Override
        public void run() {
            // The whole body holds lockObject. wait() releases it, which lets
            // stopBeaconEventThread enter, cancel the timer and notify.
            synchronized (this.lockObject) {
                if (this.stopped) {
                    return;
                }
                timer = new Timer();
                // The first run is immediate, then one every EVENTS_MEASUREMENT_INTERVAL ms on the
                // Timer's own background thread. This thread does no analysis itself and only
                // waits until stopped.
                timer.schedule(this.timerTask, 0, EVENTS_MEASUREMENT_INTERVAL);
                try {
                    this.lockObject.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        
        /**
         * A timer process that takes the data from the scanner and notifies the data
         * by integrating and processing the data every EVENTS_MEASUREMENT_INTERVAL
         */
        private class BeaconEventAnalyzeTimerTask extends TimerTask {
            
            /**
             * Move received events to hold event queue.
             * - Clear all events received by scanner after moving.
             */
            private void moveReceivedEventsToHoldQueue() {
                // Copied into a local list so the queue lock is taken only after the scanner call
                // has returned.
                ArrayList<BeaconEvent> allEventList = new ArrayList<BeaconEvent>();
                allEventList.addAll(bleScanner.clearAndGetEvents());
                
                // Appends happen under the lock, so stop() and getEffectiveEvents never see a
                // half-updated map.
                synchronized (holdEventQueue) {
                    for (int index = 0; index < allEventList.size(); index++) {
                        // A stop request arriving mid-move drops everything queued, including
                        // earlier beacons' samples. The remaining scanner events are discarded.
                        if (managerIsStopping == true) {
                            holdEventQueue.clear();
                            break;
                        }
                        BeaconEvent event = allEventList.get(index);
                        // Events are grouped by getKey(). The first event for a key creates its
                        // list, and later ones append in arrival order.
                        String eventName = event.getKey();
                        ArrayList<BeaconEvent> eventList = holdEventQueue.get(eventName);
                        if (eventList == null) {
                            eventList = new ArrayList<BeaconEvent>();
                            holdEventQueue.put(eventName, eventList);
                        }
                        eventList.add(event);
                    }
                }
            }
            
            /**
             * Getting effective events
             * - Drop expired events, filter the rest, calculate one event per beacon and notify it
             */
            private void getEffectiveEvents() {
                // Runs with holdEventQueue already locked by run().
                if (holdEventQueue.isEmpty() == false) {
                    if (managerIsStopping == true) {
                        holdEventQueue.clear();
                    } else {
                        
                        Util.logD(TAG, "getEffectiveEvents()");
                        long current = new Date().getTime();
                        // With the default constants, deleteTime is now minus 4000 ms. Samples
                        // stamped earlier than that are expired.
                        long deleteTime = current - EVENT_MEASUREMENT_TIME;
                        
                        Iterator<String> beaconList = holdEventQueue.keySet().iterator();
                        // Number of beacon keys at the start of this pass. The variable is reused
                        // below for each beacon's sample count.
                        int eventCount = holdEventQueue.size();
                        // Set interval
                        long interval = eventCount > InAppPurchaseActivitya.a ? 500 / eventCount : 0;
                        
                        // A stop request ends the pass before the next beacon. The beacon already
                        // being handled is finished first.
                        while (beaconList.hasNext() && managerIsStopping == false) {
                            String eventName = beaconList.next();
                            ArrayList<BeaconEvent> eventList = holdEventQueue.get(eventName);
                            Iterator<BeaconEvent> eventsListIterator = eventList.iterator();
                            while (eventsListIterator.hasNext()) {
                                BeaconEvent event = eventsListIterator.next();
                                // Expired samples are removed whatever the filter would say. The
                                // filter is asked only about samples still inside the window.
                                if (event.eventTime < deleteTime) {
                                    eventsListIterator.remove();
                                } else {
                                    // Read once, so a filter cleared meanwhile is not called.
                                    JBCPBeaconEventFilterAIDL filter = beaconEventFilterAIDL;
                                    if (filter != null) {
                                        try {
                                            // A false answer removes the sample. When the call
                                            // throws RemoteException, the error is logged and the
                                            // sample is kept.
                                            boolean continueEvent = filter.filterBeaconEvent(event);
                                            if (false == continueEvent) {
                                                eventsListIterator.remove();
                                            }
                                        } catch (RemoteException e) {
                                            Log.e(TAG, "filterBeaconEvent call failure", e);
                                        }
                                    }
                                    
                                }
                            }
                            
                            ArrayList<BeaconEvent> changedEvents = null;
                            BeaconEvent calculatedEvent = null;
                            // The count left after expiry and filtering decides between
                            // calculating a new event and the lost-beacon check.
                            eventCount = eventList.size();
                            
                            if (eventCount > 0) {
                                // The calculator is picked by the global type, which must index
                                // one of the six entries 0 to 5. The result is logged and reported
                                // for every beacon, but only target beacons reach the area check.
                                BeaconEvent event = distanceCalculator[JBCPManager.DISTANCE_CALCULATION_TYPE].calculate(eventName, eventList);
                                
                                DecimalFormat formatD = new DecimalFormat();
                                formatD.setMaximumFractionDigits(2);
                                formatD.setMinimumFractionDigits(2);
                                Util.logV(TAG, "beacon event:" + eventName
                                        + " event count:" + eventCount
                                        + " distance=" + formatD.format(event.distance)
                                        + ",signal=" + getProximityText(event.signal));
                                
                                // Only target beacons go through area tracking. Non-target beacons
                                // are reported but never get a lastEvents entry from this loop.
                                if (eventManager.isTargetBeacon(eventName)) {
                                    calculatedEvent = event;
                                    onTargetBeaconEventDetection(calculatedEvent);
                                    // checkEventRegion rewrites this same object's signal and
                                    // region after the listener call. A listener that keeps the
                                    // reference sees those changes.
                                    changedEvents = checkEventRegion(calculatedEvent);
                                } else {
                                    calculatedEvent = event;
                                    onNonTargetBeaconEventDetection(calculatedEvent);
                                }
                                
                            } else if (eventCount <= 0) {
                                // Did not get events during the event EVENT_MEASUREMENT_TIME
                                BeaconEvent lastEvent = lastEvents.get(eventName);
                                // A beacon counts as lost only if it has an area record whose
                                // event time is older than 10000 ms. In this class, entries enter
                                // lastEvents only through checkEventRegion, which runs only for
                                // target beacons. An emptied list of a non-target or recently seen
                                // beacon therefore stays in the queue.
                                if (lastEvent != null && lastEvent.eventTime < current - EVENT_BREAKOUT_TIME) {
                                    Util.logV(TAG, "beacon event:" + eventName
                                            + " distance=" + "???"
                                            + ",signal=" + "nosignal");
                                    calculatedEvent = new BeaconEvent(eventName);
                                    // Distance -1 and the EXIT region mark this synthetic lost
                                    // event. GPS is carried over from the last stored event.
                                    calculatedEvent.distance = -1;
                                    calculatedEvent.signal = JBCPManager.PROXIMITY_UNKNOWN;
                                    calculatedEvent.region = JBCPManager.EXIT_REGION;
                                    
                                    calculatedEvent.gpsLongitude = lastEvent.gpsLongitude;
                                    calculatedEvent.gpsLatitude = lastEvent.gpsLatitude;
                                    
                                    if (eventManager.isTargetBeacon(eventName)) {
                                        onTargetBeaconEventDetection(calculatedEvent);
                                        
                                        // -1 marks the loss of the signal for the area check
                                        calculatedEvent.signal = JBCPManager.PROXIMITY_NOSIGNAL;
                                        // The listener above saw PROXIMITY_UNKNOWN. The shared
                                        // object now carries NOSIGNAL, so the area check emits the
                                        // full exit chain and deletes the beacon's lastEvents
                                        // entry.
                                        changedEvents = checkEventRegion(calculatedEvent);
                                    } else {
                                        onNonTargetBeaconEventDetection(calculatedEvent);
                                    }
                                    
                                    // Removes the beacon key through the key-set iterator, which
                                    // deletes it without breaking the ongoing iteration.
                                    beaconList.remove();
                                }
                            }
                            
                            if (changedEvents != null) {
                                // Transitions are dropped if a stop was requested while this
                                // beacon was being processed.
                                if (managerIsStopping == false) {
                                    onBeaconEventAreaChangeDetection(changedEvents);
                                }
                            }
                            
                            // The sleep runs while run() holds the holdEventQueue lock. stop() and
                            // the next queue move wait until the pass ends.
                            if (interval != 0) {
                                try {
                                    Thread.sleep(interval);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            
            /**
             * inspect for beacon area changes
             * BeaconEvent retains the last inspected event in a lastEvents hash map.
             * Compare this with the previously saved BecaonEvent.signal.
             * Signal: 0 unknown, 1 far, 2 near, 3 immediate, -1 lost. Region: 1 enter, 2 exit.
             * Areas passed over on the way are notified in order.
             *
             * @param event
             *             Inspected event
             * @return list of events that changed beacon area
             *             null if no event has changed
             */
            public ArrayList<BeaconEvent> checkEventRegion(BeaconEvent event) {
                // Returns null both for a null input and when nothing changed. Otherwise it
                // returns the transitions in the order they should be reported.
                ArrayList<BeaconEvent> changedEvents = null;
                BeaconEvent calculatedEvent = event;
                
                if (event == null) {
                    calculatedEvent = null;
                } else {
                    String eventName = event.getKey();
                    calculatedEvent = event;
                    
                    changedEvents = new ArrayList<BeaconEvent>();
                    BeaconEvent lastEvent = lastEvents.get(eventName);
                    
                    if (lastEvent == null) {
                        // If there is no record of the beacon in the current area, it will be the first area notification.
                        calculatedEvent.signal = JBCPManager.PROXIMITY_UNKNOWN;
                        calculatedEvent.region = JBCPManager.ENTER_REGION;
                        // The stored object is the input itself, so the caller's event now reads
                        // UNKNOWN/ENTER whatever its distance was. The real proximity applies on
                        // the next tick. For example, a first sighting at near reports enter
                        // unknown now, then enter far and enter near on the next tick.
                        lastEvents.put(eventName, calculatedEvent);
                        changedEvents.add(calculatedEvent);
                    } else {
                        // Current area: the last entered area, or the area outside the last exited one
                        switch ((lastEvent.region == JBCPManager.ENTER_REGION) ? lastEvent.signal : lastEvent.signal - 1) {
                            // The switch key turns the stored state into the current area. A
                            // stored exit near gives far (2 - 1 = 1), a stored exit far gives
                            // unknown, and stored enter states map to their own signal. This case
                            // covers a beacon in range but inside no named area.
                            case JBCPManager.PROXIMITY_UNKNOWN:
                            {
                                switch (calculatedEvent.signal) {
                                // NOSIGNAL arrives only through the lost-beacon path in
                                // getEffectiveEvents.
                                case JBCPManager.PROXIMITY_NOSIGNAL:
                                    // signal lost
                                    calculatedEvent.signal = JBCPManager.PROXIMITY_UNKNOWN;
                                    calculatedEvent.region = JBCPManager.EXIT_REGION;
                                    changedEvents.add(calculatedEvent);
                                    
                                    // Nulling the result makes the code below delete the beacon's
                                    // lastEvents entry, so a later sighting starts again as a
                                    // first sighting.
                                    calculatedEvent = null;
                                    break;
                                case JBCPManager.PROXIMITY_UNKNOWN:
                                    // Update information
                                    calculatedEvent.signal = lastEvent.signal;
                                    calculatedEvent.region = lastEvent.region;
                                    break;
                                case JBCPManager.PROXIMITY_FAR:
                                    // enter far
                                    calculatedEvent.signal = JBCPManager.PROXIMITY_FAR;
                                    calculatedEvent.region = JBCPManager.ENTER_REGION;
                                    changedEvents.add(calculatedEvent);
                                    break;
                                case JBCPManager.PROXIMITY_NEAR:
                                    // enter far, then near
                                {
                                    // Each skipped area gets its own copy, so the listener
                                    // receives separate objects in outward-to-inward order. The
                                    // original object comes last and becomes the stored state.
                                    BeaconEvent farEvent = calculatedEvent.copy();
                                    farEvent.signal = JBCPManager.PROXIMITY_FAR;
                                    farEvent.region = JBCPManager.ENTER_REGION;
                                    changedEvents.add(farEvent);
                                    
                                    calculatedEvent.signal = JBCPManager.PROXIMITY_NEAR;
                                    calculatedEvent.region = JBCPManager.ENTER_REGION;
                                    changedEvents.add(calculatedEvent);
                                }
                                break;
                                case JBCPManager.PROXIMITY_IMMEDIATE:
                                    // enter far, near, then immediate
                                {
                                    BeaconEvent farEvent = calculatedEvent.copy();
                                    farEvent.signal = JBCPManager.PROXIMITY_FAR;
                                    farEvent.region = JBCPManager.ENTER_REGION;
                                    changedEvents.add(farEvent);
                                    
                                    BeaconEvent nearEvent = calculatedEvent.copy();
                                    nearEvent.signal = JBCPManager.PROXIMITY_NEAR;
                                    nearEvent.region = JBCPManager.ENTER_REGION;
                                    changedEvents.add(nearEvent);
                                    
                                    calculatedEvent.signal = JBCPManager.PROXIMITY_IMMEDIATE;
                                    calculatedEvent.region = JBCPManager.ENTER_REGION;
                                    changedEvents.add(calculatedEvent);
                                }
                                break;
                                // Any other signal value discards the result and, with it, the
                                // stored entry.
                                default:
                                    calculatedEvent = null;
                                    break;
                                }
                            }
                            break;
                            // Far area: signals further in enter each inner area in turn, and
                            // signals further out exit far.
                            case JBCPManager.PROXIMITY_FAR:
                            {
                                switch (calculatedEvent.signal) {
                                case JBCPManager.PROXIMITY_NOSIGNAL:
                                    // exit far, then lost
                                {
                                    BeaconEvent farEvent = calculatedEvent.copy();
                                    farEvent.signal = JBCPManager.PROXIMITY_FAR;
                                    farEvent.region = JBCPManager.EXIT_REGION;
                                    changedEvents.add(farEvent);
                                    
                                    calculatedEvent.signal = JBCPManager.PROXIMITY_UNKNOWN;
                                    calculatedEvent.region = JBCPManager.EXIT_REGION;
                                    changedEvents.add(calculatedEvent);
                                    
                                    calculatedEvent = null;
                                }
                                break;
                                case JBCPManager.PROXIMITY_UNKNOWN:
                                    // exit far
                                    calculatedEvent.signal = JBCPManager.PROXIMITY_FAR;
                                    calculatedEvent.region = JBCPManager.EXIT_REGION;
                                    changedEvents.add(calculatedEvent);
                                    break;
                                case JBCPManager.PROXIMITY_FAR:
                                    // Update information
                                    calculatedEvent.signal = lastEvent.signal;
                                    calculatedEvent.region = lastEvent.region;
                                    break;
                                case JBCPManager.PROXIMITY_NEAR:
                                    // from far to near send the near area entry event.
                                    calculatedEvent.signal = JBCPManager.PROXIMITY_NEAR;
                                    calculatedEvent.region = JBCPManager.ENTER_REGION;
                                    changedEvents.add(calculatedEvent);
                                    break;
                                case JBCPManager.PROXIMITY_IMMEDIATE:
                                    // enter near, then immediate
                                {
                                    BeaconEvent nearEvent = calculatedEvent.copy();
                                    nearEvent.signal = JBCPManager.PROXIMITY_NEAR;
                                    nearEvent.region = JBCPManager.ENTER_REGION;
                                    changedEvents.add(nearEvent);
                                    
                                    calculatedEvent.signal = JBCPManager.PROXIMITY_IMMEDIATE;
                                    calculatedEvent.region = JBCPManager.ENTER_REGION;
                                    changedEvents.add(calculatedEvent);
                                }
                                break;
                                default:
                                    calculatedEvent = null;
                                    break;
                                }
                            }
                            break;
                            // Near area: moving outward exits near (and far for a lost beacon),
                            // and moving in enters immediate.
                            case JBCPManager.PROXIMITY_NEAR:
                            {
                                switch (calculatedEvent.signal) {
                                case JBCPManager.PROXIMITY_NOSIGNAL:
                                    // exit near, far, then lost
                                {
                                    BeaconEvent nearEvent = calculatedEvent.copy();
                                    nearEvent.signal = JBCPManager.PROXIMITY_NEAR;
                                    nearEvent.region = JBCPManager.EXIT_REGION;
                                    changedEvents.add(nearEvent);
                                    
                                    BeaconEvent farEvent = calculatedEvent.copy();
                                    farEvent.signal = JBCPManager.PROXIMITY_FAR;
                                    farEvent.region = JBCPManager.EXIT_REGION;
                                    changedEvents.add(farEvent);
                                    
                                    calculatedEvent.signal = JBCPManager.PROXIMITY_UNKNOWN;
                                    calculatedEvent.region = JBCPManager.EXIT_REGION;
                                    changedEvents.add(calculatedEvent);
                                    
                                    calculatedEvent = null;
                                }
                                break;
                                case JBCPManager.PROXIMITY_UNKNOWN:
                                    // exit near, then far
                                {
                                    BeaconEvent nearEvent = calculatedEvent.copy();
                                    nearEvent.signal = JBCPManager.PROXIMITY_NEAR;
                                    nearEvent.region = JBCPManager.EXIT_REGION;
                                    changedEvents.add(nearEvent);
                                    
                                    calculatedEvent.signal = JBCPManager.PROXIMITY_FAR;
                                    calculatedEvent.region = JBCPManager.EXIT_REGION;
                                    changedEvents.add(calculatedEvent);
                                }
                                break;
                                case JBCPManager.PROXIMITY_FAR:
                                    // near-> far
                                    calculatedEvent.signal = JBCPManager.PROXIMITY_NEAR;
                                    calculatedEvent.region = JBCPManager.EXIT_REGION;
                                    changedEvents.add(calculatedEvent);
                                    break;
                                case JBCPManager.PROXIMITY_NEAR:
                                    // Update the information
                                    calculatedEvent.signal = lastEvent.signal;
                                    calculatedEvent.region = lastEvent.region;
                                    break;
                                case JBCPManager.PROXIMITY_IMMEDIATE:
                                    // near-> immedite
                                    calculatedEvent.signal = JBCPManager.PROXIMITY_IMMEDIATE;
                                    calculatedEvent.region = JBCPManager.ENTER_REGION;
                                    changedEvents.add(calculatedEvent);
                                    break;
                                default:
                                    calculatedEvent = null;
                                    break;
                                }
                            }
                            break;
                            // Immediate area: moving outward exits each area passed, innermost
                            // first.
                            case JBCPManager.PROXIMITY_IMMEDIATE:
                            {
                                switch (calculatedEvent.signal) {
                                case JBCPManager.PROXIMITY_NOSIGNAL:
                                    // exit immediate, near, far, then lost
                                {
                                    BeaconEvent immediateEvent = calculatedEvent.copy();
                                    immediateEvent.signal = JBCPManager.PROXIMITY_IMMEDIATE;
                                    immediateEvent.region = JBCPManager.EXIT_REGION;
                                    changedEvents.add(immediateEvent);
                                    
                                    BeaconEvent nearEvent = calculatedEvent.copy();
                                    nearEvent.signal = JBCPManager.PROXIMITY_NEAR;
                                    nearEvent.region = JBCPManager.EXIT_REGION;
                                    changedEvents.add(nearEvent);
                                    
                                    BeaconEvent farEvent = calculatedEvent.copy();
                                    farEvent.signal = JBCPManager.PROXIMITY_FAR;
                                    farEvent.region = JBCPManager.EXIT_REGION;
                                    changedEvents.add(farEvent);
                                    
                                    calculatedEvent.signal = JBCPManager.PROXIMITY_UNKNOWN;
                                    calculatedEvent.region = JBCPManager.EXIT_REGION;
                                    changedEvents.add(calculatedEvent);
                                    
                                    calculatedEvent = null;
                                }
                                break;
                                case JBCPManager.PROXIMITY_UNKNOWN:
                                    // exit immediate, near, then far
                                {
                                    BeaconEvent immediateEvent = calculatedEvent.copy();
                                    immediateEvent.signal = JBCPManager.PROXIMITY_IMMEDIATE;
                                    immediateEvent.region = JBCPManager.EXIT_REGION;
                                    changedEvents.add(immediateEvent);
                                    
                                    BeaconEvent nearEvent = calculatedEvent.copy();
                                    nearEvent.signal = JBCPManager.PROXIMITY_NEAR;
                                    nearEvent.region = JBCPManager.EXIT_REGION;
                                    changedEvents.add(nearEvent);
                                    
                                    calculatedEvent.signal = JBCPManager.PROXIMITY_FAR;
                                    calculatedEvent.region = JBCPManager.EXIT_REGION;
                                    changedEvents.add(calculatedEvent);
                                }
                                break;
                                case JBCPManager.PROXIMITY_FAR:
                                    // exit immediate, then near
                                {
                                    // Exit immediate followed by exit near leaves the stored state
                                    // as exit near, that is, the far area.
                                    BeaconEvent immediateEvent = calculatedEvent.copy();
                                    immediateEvent.signal = JBCPManager.PROXIMITY_IMMEDIATE;
                                    immediateEvent.region = JBCPManager.EXIT_REGION;
                                    changedEvents.add(immediateEvent);
                                    
                                    calculatedEvent.signal = JBCPManager.PROXIMITY_NEAR;
                                    calculatedEvent.region = JBCPManager.EXIT_REGION;
                                    changedEvents.add(calculatedEvent);
                                }
                                break;
                                case JBCPManager.PROXIMITY_NEAR:
                                    // immediate-> near
                                    calculatedEvent.signal = JBCPManager.PROXIMITY_IMMEDIATE;
                                    calculatedEvent.region = JBCPManager.EXIT_REGION;
                                    changedEvents.add(calculatedEvent);
                                    break;
                                case JBCPManager.PROXIMITY_IMMEDIATE:
                                    // update information
                                    calculatedEvent.signal = lastEvent.signal;
                                    calculatedEvent.region = lastEvent.region;
                                    break;
                                default:
                                    calculatedEvent = null;
                                    break;
                                }
                            }
                            break;
                            // An unexpected stored key also drops the entry.
                            default:
                                calculatedEvent = null;
                                break;
                            }
                            if (calculatedEvent != null) {
                                // The stored object is the one passed in, and it may also be the
                                // last element of changedEvents.
                                lastEvents.put(eventName, calculatedEvent);
                            } else {
                                // Delete the last signal data when there is no signal.
                                lastEvents.remove(eventName);
                            }
                            
                            // An unchanged area yields an empty list, which becomes null so the
                            // caller skips notification.
                            if (changedEvents.size() == 0) {
                                changedEvents = null;
                            }
                        }
                    }
                return changedEvents;
            }
            
            /* (非 Javadoc)
             * @see java.util.TimerTask#run()
             */
            public void run() {
                // Take event data from the scanner, analyze it and notify the results
                // Skipped while the previous run still holds the semaphore
                if (managerIsStopping == false) {
                    // tryAcquire does not block. If the permit is taken, this tick does nothing.
                    if (semaphore.tryAcquire() == true) {
                        
                        // Samples are moved before the queue is analyzed, so samples from this
                        // tick count in this calculation.
                        moveReceivedEventsToHoldQueue();
                        
                        // The lock covers the whole analysis. moveReceivedEventsToHoldQueue takes
                        // the same lock separately just before.
                        synchronized (holdEventQueue) {
                            getEffectiveEvents();
                        }
                        
                        semaphore.release();
                    }
                }
            }
        }
    }
    
    /**
     * distance (m) convert to proximity and return.
     * 
     * @param distance
     *             distance 
     * @return
     *             proximity : 3 immediate, 2 near, 1 far, 0 unknown
     */
    public static int distanceToProximity(double distance) {
        // Starts as unknown. A distance beyond DISTANCE_FAR stays unknown, as does NaN, because
        // every comparison with NaN is false.
        int proximity = JBCPManager.PROXIMITY_UNKNOWN;
        
        // Thresholds are tested innermost first, so each bucket covers the range from the previous
        // threshold (exclusive) to its own (inclusive). A bucket can be reached only if
        // DISTANCE_IMMEDIATE <= DISTANCE_NEAR <= DISTANCE_FAR.
        if (distance <= JBCPManager.DISTANCE_IMMEDIATE) {
            proximity = JBCPManager.PROXIMITY_IMMEDIATE;
        } else if (distance <= JBCPManager.DISTANCE_NEAR) {
            proximity = JBCPManager.PROXIMITY_NEAR;
        } else if (distance <= JBCPManager.DISTANCE_FAR) {
            proximity = JBCPManager.PROXIMITY_FAR;
        }
        
        return proximity;
    }
    
    /**
     * Get proximity name
     * @param proximity proximity
     * @return proximitey name
     */
    private String getProximityText(int proximity) {
        // Negative proximities, such as the lost marker, print as "unknown". Only 0 to 3 have
        // entries in PROXIMITY_STRING.
        return (proximity < 0) ? PROXIMITY_STRING[0] : PROXIMITY_STRING[proximity];
    }
    
    /**
     * Replaces the remote filter used by the analysis pass. Passing null turns filtering off.
     */
    public void setJBCPBeaconEventFilterAIDL(JBCPBeaconEventFilterAIDL jbcpBeaconEventFilter) {
        // Only the assignment is guarded. getEffectiveEvents reads the field once, without this lock.
        synchronized (this.lockBeaconEventFilterObject) {
            // Takes effect for the next sample the timer checks.
            beaconEventFilterAIDL = jbcpBeaconEventFilter;
        }
    }
    
    /**
     * Start scanning and the analyzing thread.
     */
    public void start() {
        
        Util.logD(TAG, "start()");
        
        // A null scanner means "not running", so repeated calls are ignored until stop().
        if (bleScanner == null) {
            managerIsStopping = false;
            // A fresh lastEvents map means every target beacon is reported again as a first
            // sighting after a restart.
            lastEvents = new HashMap<String, BeaconEvent>();
            // needContinue reads managerIsStopping, so the scanner sees stop() as soon as the flag
            // is set, before it is stopped explicitly.
            bleScanner = BleScanner.createBleScanner(new BleScanner.ScanResultListener() {
                @Override
                public boolean needContinue() {
                    return !managerIsStopping;
                }
            });
            bleScanner.start();
            
            // A new thread is made on each start because a Thread, and the TimerTask it owns,
            // cannot be started again.
            beaconEventThread = new BeaconEventThread();
            beaconEventThread.start();
        }
    }
    
    /**
     * Invoke scan stop process and clean up timer.
     */
    public void stop() {
        
        Util.logD(TAG, "stop()");
        
        // Set first, so a timer pass already running clears the queue and stops notifying.
        managerIsStopping = true;
        
        if (bleScanner != null) {
            // Buffered scanner events are cleared before the scanner stops.
            bleScanner.clearEvents();
            bleScanner.stop();
            bleScanner = null;
        }
        
        if (beaconEventThread != null) {
            // Cancels the timer and lets the thread's run() return.
            beaconEventThread.stopBeaconEventThread();
            beaconEventThread = null;
        }
        
        // Waits for any running analysis pass, which holds this lock, then empties the queue.
        // lastEvents is kept until the next start().
        synchronized (holdEventQueue) {
            holdEventQueue.clear();
        }
        
    }
    
    /**
     * Notification of the calculated event of a target beacon.
     * @param event
     *             detected event
     */
    public void onTargetBeaconEventDetection(BeaconEvent event) {
    }
    
    /**
     * Receives each non-null list of area transitions from checkEventRegion, in order. It does
     * nothing in this class.
     */
    public void onBeaconEventAreaChangeDetection(ArrayList<BeaconEvent> event) {
    }
    
    /**
     * Receives the calculated event, or a lost event, for beacons that eventManager does not
     * target. It does nothing in this class.
     */
    public void onNonTargetBeaconEventDetection(BeaconEvent event) {
    }
    
}
