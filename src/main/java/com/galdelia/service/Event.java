/*
 * Parses one beacon-triggered event from JSON into triggers, beacons, time windows and an optional
 * condition tree, decides whether an incoming beacon event fires it, and builds JSON reports of
 * what matched. evaluate stores the beacon event and the current clock on the Event. The inner
 * Trigger and TriggerCondition objects read those fields and write back firstHitTrigger and their
 * own hit flags. Call evaluate before makeHitEvent or getMatchedBeaconJson, since both read the
 * flags and hit beacons it left behind. Copies share the parsed triggers and route evaluation
 * through the Event that parsed them.
 */
package com.galdelia.service;

import android.location.Location;
import android.text.format.DateFormat;

import com.galdelia.JBCPManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event {

	/**
	 * Built with US symbols so the decimal separator is a dot whatever the device locale, with six
	 * decimals: an eventTime of 1500 is written as "1.500000".
	 */
	private static final DecimalFormat timeStampFormat = new DecimalFormat("0.000000", DecimalFormatSymbols.getInstance(Locale.US));
	
	public Integer cEvent_id;
	public Trigger[] cTriggers;
	public TriggerCondition cTriggerCondition;
	public int cPriority;
	public JSONObject cJsonEvent;
	public JSONObject cJsonActionData;

	// for evaluate
	private BeaconEvent currentBeaconEvent;
	/**
	 * Set by evaluate: currentDate feeds the time-of-day check, and currentTime is the same
	 * instant in whole seconds, compared with datetime bounds and with the age of the GPS fix.
	 */
	private Date currentDate;
	private long currentTime;

	/**
	 * Set by the first Trigger.evaluate that passes, and cleared by TriggerCondition whenever a
	 * subtree fails. For $and(A, $or(B, C)), where A passes, B fails and C passes, it ends as C,
	 * because B's failure cleared A.
	 */
	public Trigger firstHitTrigger;

	// the Event whose inner objects cTriggers and cTriggerCondition are
	private Event original = this;
	
	/**
	 * Defaults used by copy and as the base of the public constructor; a null JSON object keeps
	 * them all.
	 */
	private Event(){
		cEvent_id = -1;
		cTriggers = null;
		cTriggerCondition = null;
		cPriority = 1;
		cJsonEvent = null;
		cJsonActionData = null;
	}
	
	public Event(JSONObject jsonEvent) {
		this();

		if (jsonEvent != null) {
			cEvent_id = jsonEvent.optInt("event_id");
	
			JSONArray jSonTriggers = jsonEvent.optJSONArray("triggers");
			cTriggers = new Trigger[jSonTriggers.length()];
			for (int i = 0; i < jSonTriggers.length(); i++) {
				cTriggers[i] = new Trigger(jSonTriggers.optJSONObject(i));
			}
			// Built after cTriggers because each leaf of the condition resolves its trigger id to
			// a position in that array.
			JSONObject jSonCondition = jsonEvent.optJSONObject("trigger_condition");
			cTriggerCondition = (jSonCondition != null) ? new TriggerCondition(jSonCondition) : null;
	
			// A missing or non-numeric priority becomes 0, not the default 1.
			cPriority = jsonEvent.optInt("priority");
	
			cJsonEvent = jsonEvent;
			cJsonActionData = jsonEvent.optJSONObject("action_data");
		}
	}	
	
	public Event copy(){
		Event event = new Event();
		
		event.cEvent_id = cEvent_id;
		// The copy shares the trigger and condition objects. They are inner instances of the Event
		// that parsed them, so their evaluate reads and writes that Event's fields, not the
		// copy's, and the copy's evaluate runs through that Event.
		event.original = original;
		event.cTriggers = cTriggers;
		event.cTriggerCondition = cTriggerCondition;
		event.cPriority = cPriority;
		event.cJsonEvent = cJsonEvent;
		event.cJsonActionData = cJsonActionData;
		
		event.currentBeaconEvent = currentBeaconEvent;
		event.currentDate = currentDate;
		event.currentTime = currentTime;
		event.firstHitTrigger = firstHitTrigger;
		
		return event;
		
	}

	public boolean evaluate(BeaconEvent beaconEvent) {
		boolean result = false;

		// The shared inner objects read and write the parsing Event's fields, so that Event does
		// the work, and the resulting hit trigger is copied back so this copy's reports can read
		// it.
		if (original != this) {
			result = original.evaluate(beaconEvent);
			firstHitTrigger = original.firstHitTrigger;
			return result;
		}

		currentBeaconEvent = beaconEvent;
		currentDate = new Date();
		// Whole seconds, because the datetime range and the GPS age check in Trigger compare
		// against this value.
		currentTime = currentDate.getTime() / 1000;
		
		// Cleared on each call so that a hit from an earlier beacon event does not carry over.
		firstHitTrigger = null;

		if (cTriggerCondition != null) {
			result = cTriggerCondition.evaluate();
		} else {
			// Without a condition only the first trigger decides, and later entries in cTriggers
			// are not evaluated.
			if (cTriggers != null && cTriggers[0] != null) {
				if (cTriggers[0].evaluate() == true) {
					result = true;
				}
			}
		}		
		
		return result;
	}
	
	public JSONObject getJson(){
		return cJsonEvent;
	}

	/**
	 * The first element is the first trigger that hit, if it has a hit beacon. With a condition,
	 * every trigger that has a hit beacon is appended after it, so that trigger appears twice.
	 */
	public JSONArray getMatchedBeaconJson(BeaconEvent beaconEvent){

		// Needs firstHitTrigger, which a passing evaluate sets. The region, signal, time and GPS
		// written come from the beaconEvent passed here, paired with the beacons that the triggers
		// recorded.
		Trigger t = firstHitTrigger;
		Beacon b = t.hitBeacon;

		JSONArray ret = new JSONArray();
		if(b != null) ret.put(getMatchedBeaconJsonOne(beaconEvent, t, b));
		if(cTriggerCondition != null){
			for(int i=0; i<cTriggers.length; i++){
				t = cTriggers[i];
				b = cTriggers[i].hitBeacon;
				if(b != null) ret.put(getMatchedBeaconJsonOne(beaconEvent, t, b));
			}
		}
		return ret;
	}

	/**
	 * Without a condition only firstHitTrigger is reported. With one, the report includes every
	 * trigger whose isEventHit survived the condition's setHitFlag, plus the condition rewritten
	 * by TriggerCondition.makeHitJson. Any JSONException discards the whole result.
	 */
	public JSONObject makeHitEvent(){
		JSONObject jsonHitEvent = null;

		try {
			jsonHitEvent = new JSONObject();

			jsonHitEvent.put("event_id", cEvent_id);
	
			JSONArray jsonHitTriggers = new JSONArray();
			if(cTriggerCondition == null){
				jsonHitTriggers.put(firstHitTrigger.makeHitJson());
			}else{
				// A root that is a single trigger id gives null here, and org.json removes a key
				// put with null, so trigger_condition is left out.
				jsonHitEvent.put("trigger_condition", cTriggerCondition.makeHitJson());
				for(Trigger t : cTriggers){
					JSONObject jsonTriggerJson = t.makeHitJson();
					if(jsonTriggerJson != null) jsonHitTriggers.put(jsonTriggerJson);
				}
			}
			jsonHitEvent.put("triggers", jsonHitTriggers);
	
			jsonHitEvent.put("priority", cPriority);
			jsonHitEvent.put("action_data", cJsonActionData);
		} catch (JSONException e) {
			e.printStackTrace();
			jsonHitEvent = null;
		}

		return jsonHitEvent;
	}
	
	/**
	 * Builds one matched-beacon record, and returns null if any put throws.
	 */
	private JSONObject getMatchedBeaconJsonOne(BeaconEvent beaconEvent, Trigger t, Beacon b){
		JSONObject ret = new JSONObject();

		try{
			ret.put("trigger_id", t.cTrigger_id);
			ret.put("beacon_id", b.cBeaconId);
			ret.put("detect_type", triggerType(t.cTriggerType));
			ret.put("region", beaconEvent.strRegion());
			ret.put("signal", beaconEvent.strSignal());
			ret.put("beacon_timestamp", timeStampFormat.format((double)beaconEvent.eventTime/1000));
			ret.put("gps", gps(b, beaconEvent));
		}catch(JSONException ex){ ret = null; }

		return ret;
	}

	/**
	 * The coordinates come from the beacon event, and the check type comes from the matched
	 * beacon's definition.
	 */
	private JSONObject gps(Beacon b, BeaconEvent beaconEvent) {
		JSONObject ret = new JSONObject();

		try{
			ret.put("latitude", beaconEvent.gpsLatitude);
			ret.put("longitude", beaconEvent.gpsLongitude);
			ret.put("location_check", b.cLocationCheckType);
		}catch(JSONException ex){ ret = null; }

		return ret;
	}

	/**
	 * Flags are written as the strings "true" and "false", unlike TriggerType.makeJson, which
	 * writes JSON booleans.
	 */
	private JSONObject triggerType(TriggerType t) {
		JSONObject ret = new JSONObject();

		try{
			ret.put("signal", t.cSignal ? "true" : "false");
			ret.put("region", t.cRegion ? "true" : "false");
			ret.put("time", t.cTime ? "true" : "false");
			ret.put("datetime", t.cDatetime ? "true" : "false");
		}catch(JSONException ex){ ret = null; }

		return ret;
	}

	/**
	 * Node of the condition tree. Operator 0 is a leaf pointing into cTriggers, 1 and 2 combine
	 * exactly two children, and 3 requires every child of cSeq. Operator -1 comes from null or
	 * missing input and makes evaluate return false.
	 */
	class TriggerCondition {
		public int cOperetor; // 0:単一, 1:and, 2:or, 3:seq
		/**
		 * Position in cTriggers, not the trigger id; -1 when unresolved.
		 */
		public int cTriggerIndex;
		public TriggerCondition[] cSeq;
		public TriggerCondition cLeft;
		public TriggerCondition cRight;
		public boolean isEventHit;
		
		public TriggerCondition(Object condition){
			// A number or string condition becomes an empty JSONObject, so none of the operator
			// keys match and it is parsed as a leaf.
			JSONObject json = (condition instanceof JSONObject) ? (JSONObject) condition : new JSONObject();
			cOperetor = -1;
			cSeq = null;
			cLeft = null;
			cRight = null;
			
			if(condition != null){
				// Only the first two array elements are used. A missing one becomes a node with
				// operator -1, which evaluates false.
				if (json.has("$and")) {
					cOperetor = 1;
					JSONArray jarr = json.optJSONArray("$and");
					Object joLeft = jarr.opt(0);
					cLeft = new TriggerCondition(joLeft);
					Object joRight = jarr.opt(1);
					cRight = new TriggerCondition(joRight);
				} else if (json.has("$or")) {
					cOperetor = 2;
					JSONArray jarr = json.optJSONArray("$or");
					Object joLeft = jarr.opt(0);
					cLeft = new TriggerCondition(joLeft);
					Object joRight = jarr.opt(1);
					cRight = new TriggerCondition(joRight);
				} else if (json.has("$seq")) {
					cOperetor = 3;
					JSONArray jarr = json.optJSONArray("$seq");
					// A $seq whose value is not an array leaves cSeq null.
					if(jarr != null){
						cSeq = new TriggerCondition[jarr.length()];
						for (int i = 0; i < jarr.length(); i++) {
							cSeq[i] = new TriggerCondition(jarr.opt(i));
						}
					}
				} else {
					// Anything else is a leaf: a trigger id, as a number or its text; cTriggerIndex
					// stays -1 when no trigger carries that id.
					cOperetor = 0;
					cTriggerIndex = -1;
					for (int i = 0; i < cTriggers.length; i++) {
						// Matches by text, so 5 and "5" both find trigger id 5, while 5.0 does
						// not.
						if (String.valueOf(cTriggers[i].cTrigger_id).equals(condition.toString())) {
							cTriggerIndex = i;
							break;
						}
					}
				}
			}
		}
	
		/**
		 * Pushes this node's outcome down. Leaves under $and and $or set their trigger's
		 * isEventHit, so a failed subtree clears flags its triggers set while evaluating, and
		 * makeHitEvent then skips those triggers. For $seq only the child nodes' own flags change,
		 * not their triggers'.
		 */
		private void setHitFlag(boolean isEventHit){
			
			switch(cOperetor){
				case 0:
					cTriggers[cTriggerIndex].isEventHit = isEventHit;
					break;
				case 1:
					cLeft.setHitFlag(isEventHit);
					cRight.setHitFlag(isEventHit);
					break;
				case 2:
					cLeft.setHitFlag(isEventHit);
					cRight.setHitFlag(isEventHit);
					break;
				case 3:
					for(TriggerCondition c : cSeq){
						c.isEventHit = isEventHit;
					}
					break;
				default:
					break;
			}
		}
		
		/**
		 * The && and || short-circuit, so the right child runs only when the left one does not
		 * settle the result.
		 */
		public boolean evaluate() {
			
			isEventHit = false;

			switch(cOperetor){
				case 0:
					if(cTriggerIndex >= 0 && cTriggerIndex <= cTriggers.length - 1){
						isEventHit = cTriggers[cTriggerIndex].evaluate();
						break;
					}
					// An unresolved leaf returns here, before firstHitTrigger is cleared or any
					// flag is pushed down.
					return false;
				case 1:
					isEventHit = cLeft.evaluate() && cRight.evaluate();
					break;
				case 2:
					isEventHit = cLeft.evaluate() || cRight.evaluate();
					break;
				case 3:
					// Children are checked in list order, and the first failure returns at once,
					// skipping the clearing and flag steps below. An empty $seq passes.
					for(TriggerCondition c : cSeq){
						if (! c.evaluate()){
							return false;
						}
					}
					isEventHit = true;
					break;
				default:
					isEventHit = false;
					break;
			}
			
			// A failing subtree drops any hit trigger recorded inside it, so a later passing
			// branch can record its own.
			if(! isEventHit){
				firstHitTrigger = null;
			}
			
			setHitFlag(isEventHit);
			
			return isEventHit;
		}

		/**
		 * Rewrites the tree with each leaf as its cTriggerIndex position instead of the id the
		 * input used. With trigger ids 10 and 20, {"$and":[10,20]} comes out as {"$and":[0,1]}. A
		 * leaf or operator -1 at this node gives null.
		 */
		public JSONObject makeHitJson(){
			JSONObject jsonCondition = null;
			
			try{
				jsonCondition = new JSONObject();
			
				JSONArray jarr;
					
				switch(cOperetor){
					case 1:
					case 2:
						jarr = new JSONArray();
						jarr.put((cLeft.cOperetor == 0) ? cLeft.cTriggerIndex : cLeft.makeHitJson());	//ネストしている場合は改めて調べる
						jarr.put((cRight.cOperetor == 0) ? cRight.cTriggerIndex : cRight.makeHitJson());
						jsonCondition.put((cOperetor == 1) ? "$and" : "$or", jarr);
						break;
					case 3:
						jarr = new JSONArray();
						for(TriggerCondition c : cSeq){
							jarr.put((c.cOperetor == 0) ? c.cTriggerIndex : c.makeHitJson());	//ネストしている場合は改めて調べる
						}
						jsonCondition.put("$seq", jarr);
						break;
					default:
						jsonCondition = null;
						break;
				}
			}catch(JSONException ex){ jsonCondition = null; }		
			
			return jsonCondition;
		}
	}


	/**
	 * A trigger passes when every check enabled by its TriggerType passes against the Event's
	 * current beacon event and clock. If beacons are listed, one of them must also match by uuid,
	 * major and minor and pass its location check.
	 */
	public class Trigger {
		public int cTrigger_id;

		public TriggerType cTriggerType;
		public int cSignalCondition;
		public int cRegionCondition;
		public TimeRange cTimeRange;
		public DateTimeRange cDatetimeRange;
		public Beacon[] cBeacon;
		
		public boolean isEventHit;
		public Beacon hitBeacon;

		public Trigger(JSONObject jsonTrigger) {
			
			if(jsonTrigger != null){
				cTrigger_id = jsonTrigger.optInt("trigger_id");
		
				JSONObject js = jsonTrigger.optJSONObject("type");
				cTriggerType = new TriggerType(js);
		
				// beacons must be present as an array; entries that are not objects are skipped.
				JSONArray jBeacons = jsonTrigger.optJSONArray("beacons");

				ArrayList<Beacon> beaconList = new ArrayList<Beacon>();
				for(int i=0; i<jBeacons.length(); i++){
					JSONObject j = jBeacons.optJSONObject(i);
					if(j != null){
						beaconList.add(new Beacon(j));
					}
				}
				cBeacon = new Beacon[beaconList.size()];
				for (int i = 0; i < beaconList.size(); i++) {
					cBeacon[i] = beaconList.get(i);
				}
		
				if (cTriggerType.cSignal) {
					String conditionString = jsonTrigger.optString("signal_condition");
					// immediate, near and far map to their proximity constants; area and any other
					// text map to PROXIMITY_UNKNOWN.
					cSignalCondition = conditionString
							.equalsIgnoreCase("immediate") ? JBCPManager.PROXIMITY_IMMEDIATE
							: conditionString
									.equalsIgnoreCase("near") ? JBCPManager.PROXIMITY_NEAR
									: conditionString
											.equalsIgnoreCase("far") ? JBCPManager.PROXIMITY_FAR
											: conditionString
													.equalsIgnoreCase("area") ? JBCPManager.PROXIMITY_UNKNOWN
													: JBCPManager.PROXIMITY_UNKNOWN;
				}
		
				if (cTriggerType.cRegion) {
					String conditionString = jsonTrigger
							.optString("region_condition");
					// Anything other than in or out gives -1.
					cRegionCondition = conditionString.equalsIgnoreCase("in") ? JBCPManager.ENTER_REGION
							: conditionString.equalsIgnoreCase("out") ? JBCPManager.EXIT_REGION
									: -1;
				}
		
				if (cTriggerType.cTime) {
					JSONObject js2 = jsonTrigger.optJSONObject("time");
					cTimeRange = new TimeRange(js2);
				}
		
				if (cTriggerType.cDatetime) {
					JSONObject js2 = jsonTrigger.optJSONObject("datetime");
					cDatetimeRange = new DateTimeRange(js2);
				}
			}
		}
		
		/**
		 * Type 0 skips the check, and every other type needs a last GPS fix. Type 1 tests distance
		 * only. Type 2 also needs the fix to be no more than cTermOfValidity seconds older than
		 * the evaluate time, so a fix 90 s old fails a 60 s term. Unknown types fail.
		 */
		private boolean checkLocation(Beacon beacon){
			
			if(beacon.cLocationCheckType == 0) return true;
			
			Location currentLocation = GpsManager.getlastGpsLocation();

			if(currentLocation == null) return false;
			
			long currentLocationTime = currentLocation.getTime() / 1000;
			
			switch(beacon.cLocationCheckType){
				case 1:
					return beacon.isInRange(currentLocation);
					
				case 2:
					if(currentTime - currentLocationTime <= beacon.cTermOfValidity &&
							beacon.isInRange(currentLocation)){
						return true;
					}else{
						return false;
					}
			}
			
			return false;
		}

		public boolean evaluate() {
			
			// Reset first, so that a failure at any check below leaves the trigger unhit with no
			// beacon.
			isEventHit = false;
			hitBeacon = null;
			
			for(Beacon beacon : cBeacon){
				beacon.isEventHit = false;
			}
			
			// Each enabled check must pass, and a disabled one is ignored.
			if(cTriggerType.cSignal && cSignalCondition != currentBeaconEvent.signal){
				return false; 
			}
			
			if(cTriggerType.cRegion && cRegionCondition != currentBeaconEvent.region){
				return false; 
			}
			
			if(cTriggerType.cTime && !cTimeRange.isInRange(currentDate)){
				return false;
			}

			if(cTriggerType.cDatetime && !cDatetimeRange.isInRange(currentTime)){
				return false;
			}
			
			// A trigger with no beacons passes once the other checks pass, and counts as hit with
			// no hit beacon.
			if (cBeacon.length != 0) {
				boolean isHitBeacon = false;

				for (Beacon beacon : cBeacon) {

					// The uuid comparison is case-sensitive, and the beacon side was upper-cased
					// at parse. The first listed beacon with matching ids decides: if its location
					// check fails, the whole trigger fails without trying later beacons.
					if (currentBeaconEvent.uuid.equals( beacon.cUuid )
							&& currentBeaconEvent.major == beacon.cMajor && currentBeaconEvent.minor == beacon.cMinor) {
						
						//ロケーション情報をチェック
						if(!checkLocation(beacon)) return false;

						//チェック完了							
						isHitBeacon = true;
						beacon.isEventHit = true;
						if(hitBeacon == null) hitBeacon = beacon;
						break;
					}
				}

				if (!isHitBeacon) {return false;}
			}

			isEventHit = true;
			// Only the first trigger to pass during an evaluate is recorded; Trigger.this names
			// this trigger, not the enclosing Event.
			if(firstHitTrigger == null) firstHitTrigger = Trigger.this;
			
			return true;
		}
		
		/**
		 * Null unless the last evaluate or setHitFlag left isEventHit set. Only the first flagged
		 * beacon is written, matching the single beacon that evaluate flags.
		 */
		public JSONObject makeHitJson(){
			JSONObject jsonHitTrigger = null;
			
			if(isEventHit){
				jsonHitTrigger = new JSONObject();
				try {
					jsonHitTrigger.put("trigger_id", cTrigger_id);
	
					JSONObject jsonHitTriggerType = cTriggerType.makeJson();
					jsonHitTrigger.put("type", jsonHitTriggerType);
	
					JSONArray jsonHitBeacons = new JSONArray();
					for(Beacon b : cBeacon){
						if(b.isEventHit){
							jsonHitBeacons.put(b.makeJson());
							break;
						}
					}
					jsonHitTrigger.put("beacons", (jsonHitBeacons.length() > 0) ? jsonHitBeacons : null);
					
					String signalCondition = null;
					if(cTriggerType.cSignal){
						switch(cSignalCondition){
							case JBCPManager.PROXIMITY_IMMEDIATE:
								signalCondition = "immediate";
								break;
							case JBCPManager.PROXIMITY_NEAR:
								signalCondition = "near";
								break;
							case JBCPManager.PROXIMITY_FAR:
								signalCondition = "far";
								break;
							default:
								signalCondition = "area";
								break;
						}
					}
					jsonHitTrigger.put("signal_condition", signalCondition);
					
					// Written as out for any value other than ENTER_REGION, including triggers
					// without a region check.
					jsonHitTrigger.put("region_condition", (cRegionCondition == JBCPManager.ENTER_REGION) ? "in" : "out");
					
					jsonHitTrigger.put("time", (cTimeRange != null) ? cTimeRange.makeJson() : null);
					jsonHitTrigger.put("datetime", (cDatetimeRange != null) ? cDatetimeRange.makeJson() : null);
				} catch (JSONException e) {
					e.printStackTrace();
					jsonHitTrigger = null;
				}
			}
			
			return jsonHitTrigger;
		}
		
	}


	/**
	 * Missing keys or a null object leave every check disabled.
	 */
	public class TriggerType {
		public Boolean cSignal;
		public boolean cRegion;
		public boolean cTime;
		public boolean cDatetime;

		public TriggerType(JSONObject json) {
			cSignal = false;
			cRegion = false;
			cTime = false;
			cDatetime = false;
			
			if(json != null){
				cSignal = json.optBoolean("signal");
				cRegion = json.optBoolean("region");
				cTime = json.optBoolean("time");
				cDatetime = json.optBoolean("datetime");
			}
		}
		
		public JSONObject makeJson(){
			JSONObject jsonTriggerType = new JSONObject();
			try {
				jsonTriggerType.put("signal", cSignal);
				jsonTriggerType.put("region", cRegion);
				jsonTriggerType.put("time", cTime);
				jsonTriggerType.put("datetime", cDatetime);
			} catch (JSONException e) {
				jsonTriggerType = null;
			}
			return jsonTriggerType;
		}
	}


	public class Beacon {
		// 保存
		public int cBeaconId;
		public String cUuid;
		public int cMajor;
		public int cMinor;

		public int cLocationCheckType;
		public int cDistance;
		public int cTermOfValidity;
		public LocationRange cLocation;

		// 評価時
		public boolean isEventHit;
		
		public Beacon(JSONObject json) {
			//各種パラメータを初期化
			cBeaconId = 0;
			cUuid = null;
			cMajor = 0;
			cMinor = 0;
			cLocationCheckType = 0;
			cDistance = 0;
			cTermOfValidity = 0;
			cLocation = null;
			
			if(json != null){
				cBeaconId = json.optInt("beacon_id");
				cMajor = json.optInt("major");
				cMinor = json.optInt("minor");
		
				// Upper-cased so the stored uuid has one case; a missing uuid becomes an empty
				// string.
				cUuid = json.optString("uuid").toUpperCase();
	
				JSONObject jsonObject = json.optJSONObject("location_check");
				// Without location_check the type stays 0 and cLocation stays null, so this beacon
				// never checks location.
				if (jsonObject != null) {
					cLocationCheckType = jsonObject.optInt("type");
					cDistance = jsonObject.optInt("distance");
					cTermOfValidity = jsonObject.optInt("term_of_validity");
		
					jsonObject = json.optJSONObject("location");
					cLocation = new LocationRange(jsonObject);
		
					// A location missing either coordinate turns the check off instead of
					// comparing against the -99999 default.
					if (cLocation.cStrLatitude == null || cLocation.cStrLongitude == null) {
						cLocationCheckType = 0;
					}
				}
			}
		}

		public boolean isInRange(Location location) {
			return cLocation.isInRange(location, cDistance); 
		}
		
		/**
		 * location_check is always written, with zeros for a beacon defined without one.
		 */
		public JSONObject makeJson(){
			JSONObject jsonBeacon = null;

			try{
				jsonBeacon = new JSONObject();
	
				jsonBeacon.put("beacon_id", cBeaconId);
				jsonBeacon.put("major", cMajor);
				jsonBeacon.put("minor", cMinor);
				jsonBeacon.put("uuid", cUuid);
		
				JSONObject jsonBeaconLocationCheck = new JSONObject();
				jsonBeaconLocationCheck.put("type", cLocationCheckType);
				jsonBeaconLocationCheck.put("distance", cDistance);
				jsonBeaconLocationCheck.put("term_of_validity", cTermOfValidity);
				jsonBeacon.put("location_check", jsonBeaconLocationCheck);
		
				// A beacon defined without location_check has no location to write.
				JSONObject jsonBeaconLocation = (cLocation != null) ? cLocation.makeJson() : null;
				jsonBeacon.put("location", jsonBeaconLocation);
			}catch (JSONException e){ jsonBeacon = null; }
			
			return jsonBeacon;
		}
	}

	/**
	 * Keeps each coordinate as text, which makeJson writes back unchanged, and as a number for
	 * distance checks. Non-numeric text makes Double.valueOf throw out of the constructor.
	 */
	public class LocationRange {
		public Double cLatitude;
		public Double cLongitude;
		public String cStrLatitude;
		public String cStrLongitude;

		public LocationRange(JSONObject json) {
			cStrLatitude = null;
			cStrLongitude = null;
			cLatitude = (double)-99999;
			cLongitude = (double)-99999;
			
			if(json != null){
				cStrLatitude = json.isNull("latitude") ? null : json.optString("latitude");
				cStrLongitude = json.isNull("longitude") ? null : json.optString("longitude");
				if(cStrLatitude != null) cLatitude = Double.valueOf(cStrLatitude);
				if(cStrLongitude != null) cLongitude = Double.valueOf(cStrLongitude);
			}
		}

		/**
		 * Uses a flat approximation: a degree on either axis counts as 40,000 km / 360, about
		 * 111,111 m, with no scaling of longitude by latitude. A box test rejects far points
		 * before the circle test. With dMax 100, offsets of 0.0005 latitude and 0.0008 longitude
		 * give 55.6 m and 88.9 m, both inside the box, but 3086 + 7901 = 10987 > 10000, so the
		 * result is false.
		 */
		public boolean isInRange(Location location, double dMax) {

			double dLatitude = location.getLatitude();
			double dLongitude= location.getLongitude();
			
			double a = (dLongitude - cLongitude) * 40000 * 1000 / 360;
			double b = (dLatitude - cLatitude) * 40000 * 1000 / 360;
			if(Math.abs(a) > dMax || Math.abs(b) > dMax) return false;
			double c = (a * a) + (b * b);

			return (c <= (dMax * dMax)) ? true : false;
		}
		
		public JSONObject makeJson(){
			JSONObject jsonLocation = null;
			
			try{
				jsonLocation = new JSONObject();
				
				jsonLocation.put("latitude", cStrLatitude);
				jsonLocation.put("longitude", cStrLongitude);
			}catch(JSONException e){ jsonLocation = null; }
			
			return jsonLocation;
		}
	}


	/**
	 * When the object is given, start and end must each be present and numeric, because a missing
	 * key yields an empty string that Integer.parseInt rejects.
	 */
	class TimeRange {
		public String cStartHHMM;
		public String cEndHHMM;

		public TimeRange(JSONObject json) {
			cStartHHMM = "00:00";
			cEndHHMM = "24:00";
	
			if(json != null){
				String str;
				String[] temp;
				int hh, mm;
		
				str = json.optString("start");
				if (str != null) {
					temp = str.replaceAll(" ", "").split(":");
					hh = (temp.length > 0) ? Integer.parseInt(temp[0]) : 0;
					mm = (temp.length > 1) ? Integer.parseInt(temp[1]) : 0;
					// Normalised to zero-padded HH:MM, so " 9:5" becomes "09:05" and isInRange can
					// compare the text directly.
					cStartHHMM = String.format("%1$02d:%2$02d", hh, mm);
				}
				
				str = json.optString("end");
				if (str != null) {
					temp = str.replaceAll(" ", "").split(":");
					hh = (temp.length > 0) ? Integer.parseInt(temp[0]) : 0;
					mm = (temp.length > 1) ? Integer.parseInt(temp[1]) : 0;
					cEndHHMM = String.format("%1$02d:%2$02d", hh, mm);
				}
			}
		}

		public boolean isInRange(Date d) {
			// Two zero-padded HH:MM strings compare as text in time order, and both ends are
			// inclusive. A window whose start is after its end, such as 22:00 to 06:00, never
			// matches.
			String strTime = (DateFormat.format("kk:mm", d)).toString();
			if (strTime.compareTo(cStartHHMM) >= 0
					&& strTime.compareTo(cEndHHMM) <= 0) {
				return true;
			} else {
				return false;
			}
		}

		public JSONObject makeJson(){
			JSONObject jsonTime = null;
			
			try{
				jsonTime = new JSONObject();
				
				jsonTime.put("start", cStartHHMM);
				jsonTime.put("end", cEndHHMM);
			}catch(JSONException e){ jsonTime = null; }
			
			return jsonTime;
		}
	}



	/**
	 * Bounds are whole seconds, compared with Event.currentTime. A null object gives 0 to 0, and
	 * non-numeric start or end text makes Long.valueOf throw.
	 */
	class DateTimeRange {
		public long cStartDateTime;
		public long cEndDateTime;

		public DateTimeRange(JSONObject json) {
			cStartDateTime = 0;
			cEndDateTime = 0;
			
			if(json != null){
				cStartDateTime = Long.valueOf (json.optString("start") );
				cEndDateTime = Long.valueOf( json.optString("end") );
			}
		}

		/**
		 * Both bounds are inclusive, so a time equal to the start or the end is in range.
		 */
		public boolean isInRange(long l) {
			if (l >= cStartDateTime && l <= cEndDateTime) {
				return true;
			} else {
				return false;
			}
		}
		
		public JSONObject makeJson(){
			JSONObject jsonDateTime = null;
			
			try {
				jsonDateTime = new JSONObject();
				
				jsonDateTime.put("start", cStartDateTime);
				jsonDateTime.put("end", cEndDateTime);
			} catch (JSONException e) {
				jsonDateTime = null;
			}

			return jsonDateTime;
		}
	}
}
