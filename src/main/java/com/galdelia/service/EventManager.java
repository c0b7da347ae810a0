package com.galdelia.service;

import android.util.SparseIntArray;

import com.galdelia.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventManager 
{
	private static final String TAG = "EventManager";
	
	private HashMap<String, SparseIntArray> cTargetBeaconMap = null;

	private Event[] cEvent = null;

	protected FireEventListener fireEventListener = null;
	
	public EventManager(FireEventListener listener) {
		Util.logD(TAG, "EventManager()");
		this.fireEventListener = listener;
	}
	
	// Parses the event definitions; a bare array is wrapped as {"events": [...]}
	private boolean parseEvents(String json) {
		
		// Cleared first, so a failed parse leaves no events.
		cEvent = null;
		
		boolean ret = false;
		// json must be non-null and non-empty, because its first character is read; only input not
		// starting with "{" gets wrapped.
		if(!json.substring(0, 1).equals("{")) {
			json =  "{\"events\":" + json + "}";
		}
		
		JSONObject jobj = null;
		try{
			jobj = new JSONObject(json);
		}
		catch(JSONException je){
			return ret;
		}
		JSONArray events = jobj.optJSONArray("events");
		if(events != null) {
			cEvent = new Event[events.length()];
			for(int i=0;i<events.length();i++) {
				cEvent[i] = new Event(events.optJSONObject(i));
			}
			ret = true;
		}
		return ret;
	}
	
	// Builds the map of beacon key -> indexes of the events that use it
	public void extractBeaconId() {
		 cTargetBeaconMap = new HashMap<String, SparseIntArray>();
		 // Needs cEvent set; parseJsonEvents calls this only after a successful parse.
		 for(int i=0;i<cEvent.length;i++){
			Event ev = cEvent[i];

			for(int m = 0; m < ev.cTriggers.length; m++ ) {

				Event.Trigger tg = ev.cTriggers[m];
				for(int j=0;j<tg.cBeacon.length;j++) {
					Event.Beacon b =tg.cBeacon[j];
					String key = BeaconEvent.makeKey(b.cUuid, b.cMajor, b.cMinor);
					SparseIntArray e = cTargetBeaconMap.get(key);
					if(e == null) {
						e = new SparseIntArray();
						cTargetBeaconMap.put(key, e);
					}
					// Keys 0, 1, 2... make this array an append-only list of event indexes. An
					// event that names the same beacon twice is listed once, so that it fires once.
					if (e.indexOfValue(i) < 0) e.put(e.size(), i);
				}
			}
		}
	 }
	
	// EventManager.getBeaconEventMap
	public Map<String, List<Event>> getBeaconEventMap()
	{
		Map<String, List<Event>> ret = new HashMap<String, List<Event>>();
		
		// Empty result until a parse has succeeded.
		if(cTargetBeaconMap == null || cEvent == null) {
			return ret;
		}
		for(Map.Entry<String, SparseIntArray> e: cTargetBeaconMap.entrySet()){
			List<Event> items = new ArrayList<Event>();
			SparseIntArray seq = e.getValue();
			for(int i=0;i<seq.size();i++){
				int ix = seq.valueAt(i);
				items.add(cEvent[ix]);
			}
			ret.put(e.getKey(), items);
		}
		return ret;
	}

	// Beacon UUIDs used by the events, without duplicates
	public ArrayList<UUID> getBeaconUUids() {

		ArrayList<UUID> beaconList = new ArrayList<UUID>();

		for(Event event: cEvent) {

			for (int i = 0; i < event.cTriggers.length; i++) {
				Event.Trigger trigger = event.cTriggers[i];

				for (int j = 0; j < trigger.cBeacon.length; j++ ) {
					Event.Beacon beacon = trigger.cBeacon[j];
					// A malformed cUuid makes UUID.fromString throw IllegalArgumentException.
					UUID uuid = UUID.fromString(beacon.cUuid);

					if (!beaconList.contains(uuid)) {
						beaconList.add(uuid);
					}
				}
			}
		}
		return beaconList;
	}

	// Returns copies of the events for this beacon whose conditions match
	public ArrayList<Event> getMatchEventList(BeaconEvent be) 
	{
		ArrayList<Event> ret = new ArrayList<Event>();
		String beaconId = be.getKey();

		// The beacon must be a target (see isTargetBeacon); for any other key evl is null.
		SparseIntArray evl = cTargetBeaconMap.get(beaconId);

		for(int ix =0;ix<evl.size();ix++ ){
			int i = evl.valueAt(ix);
			if(cEvent[i].evaluate(be)){
				ret.add(cEvent[i].copy());
			}
		}
		return ret;
	}
	
	public boolean isTargetBeacon(String key) {
		return cTargetBeaconMap.get(key) != null;
	}
	
	public boolean parseJsonEvents(String json) {
		boolean ret = false;
		if(parseEvents(json)){
			extractBeaconId();
			ret = true;
		}
		return ret;
	}

	// Fires the matching events of each beacon event, ordered by priority
	public void scanEventDefinition(ArrayList<BeaconEvent> eventList)
	{
		if(eventList == null) {
			return;
		}

		for(int ix=0; ix < eventList.size(); ix++) {
			BeaconEvent be = eventList.get(ix);
			ArrayList<Event> evl = getMatchEventList(be);
			
			SparseIntArray eseq = new SparseIntArray();
			int sno = 0;
			for(int i = 0; i < evl.size(); i++) {
				// The key is priority * 100000 + match sequence, and SparseIntArray keeps its keys
				// sorted. Events therefore fire in ascending cPriority and, within one priority,
				// in match order: priority 2 on the third match gives key 200003. This order holds
				// while a beacon has fewer than 100000 matches.
				eseq.put(  evl.get(i).cPriority * 100000 + (++sno), i);	//key = priority & sequence , value = array index
			}
			
			for(int i = 0; i < eseq.size(); i++){
				int ii = eseq.valueAt(i);
				Event eev = evl.get(ii);
				Util.logD(TAG, "Event Fired:event_id=" + eev.cEvent_id + " beacon=" +be.getKey());
				if(this.fireEventListener != null){	// When this callback is set
					this.fireEventListener.onEvent(be, eev);
				}
			}
		}
	}
}
