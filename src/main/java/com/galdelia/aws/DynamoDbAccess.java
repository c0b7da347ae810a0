/*
 * Keeps a local copy of event data in step with a remote store. A call to updateEventData first
 * loads the version stamp saved on the device from an encrypted control file. It then queries a
 * DynamoDB control table for the event table's location, the remote version stamp and an optional
 * download URL. When the remote stamp is newer, or a listener asks for it, the events are fetched
 * either as joined DynamoDB items or as a gzip download over HTTP. The inner EventDataManager
 * parses that JSON, holds the resulting map, writes it encrypted to a file and reloads it lazily;
 * every static entry point goes through one instance that open must create first.
 */
package com.galdelia.aws;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.galdelia.JBCPException;
import com.galdelia.JBCPManager;
import com.galdelia.service.Event;
import com.galdelia.service.EventManager;
import com.galdelia.util.Util;
import com.galdelia.util.UtilMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamoDbAccess {
	public static final String TAG = "DynamoDbAccess";
	
    /**
     * Name of the encrypted file holding {"last_updated": n}, the version stamp of the event data
     * last saved; getLastUpdated reads it and saveEvent writes it.
     */
    private static final String EVENTS_CTL_FILE = "jbcp_events_ctl";
	// last updated for events data
	private long eventsLastUpdated;
    
	// activation data
	private boolean eventsEnabled;
	/**
	 * This field and the key fields below are set by each control read; they give the table, key
	 * columns, hash value and sort-key prefix that the events query uses.
	 */
	private String eventsTableName;
	/**
	 * Shared by all clients; getDynamoDBClient reads it on each call, so a change through
	 * setEndpoint affects only clients built afterwards.
	 */
	private static String endpoint = "https://dynamodb.ap-northeast-1.amazonaws.com";
	private String eventsHashKeyCol;
	private String eventsHashKeyVal;
	private String eventsSecondaryCol;
	private String eventsSecondaryVal;
	
    // events data
	private long eventsModified;
	private String eventsVersion;
	private String eventsRequestToken;
	private String eventsUpdateVersion;
	private List<String> eventsS3Buckets;
    private String eventsS3Key;
    /**
     * Taken from the control item's events_url; when present it selects the HTTP download over the
     * DynamoDB events query, and a later control item without it sets it back to null.
     */
    private String cloudFrontUrl;
    
    private Activation activation;
    
	private final Object lockObject = new Object();
	
	/**
	 * The single instance; open sets it once and every static method dereferences it, so open must
	 * run before any of them.
	 */
	private static DynamoDbAccess dynamoDbAccess = null;
	
    private Context context;
    
    private JBCPManager jbcpManager;
    
	/**
	 * Encrypted file holding the raw event JSON from the last successful update, reloaded by
	 * EventDataManager on first access.
	 */
	public static final String EVENTS_DATA_FILE = "jbcp_events_data";
	EventDataManager eventDataManager = null;
	
	// constructor
	private DynamoDbAccess(Context context, JBCPManager jbcpManager, Activation activation){
		this.context = context;
		this.jbcpManager = jbcpManager;
		this.activation = activation;
		// -1 means no stamp is stored yet, so any remote stamp above -1 counts as newer.
		eventsLastUpdated = -1;
		
		this.eventsEnabled = true;
		this.eventsTableName = null;
		this.eventsHashKeyCol = null;
		this.eventsHashKeyVal = null;
		this.eventsSecondaryCol = null;
		this.eventsSecondaryVal = null;

		this.eventsModified = -1;
		this.eventsVersion = null;
		this.eventsRequestToken = null;
		this.eventsUpdateVersion = null;
		eventDataManager = new EventDataManager(context);
	}
	
	public static void close() {
		
	}
	
	/**
	 * Reads the proxy settings through the singleton field, which holds the only instance open
	 * creates; the host is set only when non-null and the port only when positive, otherwise the
	 * SDK defaults stand.
	 */
	private ClientConfiguration getConfig() {
		ClientConfiguration clientConfig = new ClientConfiguration();
		if(dynamoDbAccess.jbcpManager.getProxyUrl() != null){
			clientConfig.setProxyHost(dynamoDbAccess.jbcpManager.getProxyUrl());
		}
		if(dynamoDbAccess.jbcpManager.getProxyPort() > 0){
			clientConfig.setProxyPort(dynamoDbAccess.jbcpManager.getProxyPort());
		}
		clientConfig.setConnectionTimeout(12000);
		return clientConfig;
	}

	
	private static JBCPException getControlData() {
		return dynamoDbAccess.getControlDataSub();
	}

	/**
	 * Loads the control item named by the Activation, matching both key columns by equality, and
	 * copies its fields into this instance for shouldBeUpdated and the events fetch. Returns null
	 * on success, or a JBCPException instead of throwing.
	 */
	private JBCPException getControlDataSub() {
		Util.logD(TAG, "read Control Data");
        String controlDataTable_Name     = activation.dynamo_table_name;
        String controlDataTable_hashkey_Name     = activation.dynamo_hashkey_col;
        String controlDataTable_hashkey_Value     = activation.dynamo_hashkey_val;
        String controlDataTable_secondarykey_Name     = activation.dynamo_secondarykey_col;
        String controlDataTable_secondarykey_Value     = activation.dynamo_secondarykey_val;
		// make condition
		Condition hashKeyCondition = new Condition()
			.withComparisonOperator(ComparisonOperator.EQ.toString())
			.withAttributeValueList(new AttributeValue().withS(controlDataTable_hashkey_Value));
		// make secondary condition
		Condition secondaryCondition = new Condition()
			.withComparisonOperator(ComparisonOperator.EQ.toString())
			.withAttributeValueList(new AttributeValue().withS(controlDataTable_secondarykey_Value));
		Map<String, Condition> keyConditions = new HashMap<String, Condition>();
		keyConditions.put(controlDataTable_hashkey_Name, hashKeyCondition);
		keyConditions.put(controlDataTable_secondarykey_Name, secondaryCondition);

		// Pages of up to 50 items are followed through LastEvaluatedKey until it is null; only the
		// last item returned is kept.
		Map<String,AttributeValue> startKey = null;
		Map<String, AttributeValue> targetItem = null;
		do {
			// make query
			QueryRequest query = new QueryRequest()
				.withTableName(controlDataTable_Name)
				.withKeyConditions(keyConditions)
				.withScanIndexForward(true)
				.withLimit(50)
				.withExclusiveStartKey(startKey);

			// query
			try {
				QueryResult result = getDynamoDBClient().query(query);
				// iterate results
				for (Map<String, AttributeValue> item : result.getItems()) {
					targetItem = item;
				}
				startKey = result.getLastEvaluatedKey();
        	} catch (AmazonClientException e) {
        		e.printStackTrace();
        		JBCPException jbcpException = new JBCPException(JBCPException.SYSTEM_ERROR, UtilMessage.AWS_CLIENT_ERROR.getString());
        		jbcpException.initCause(e);
        		return jbcpException;
        	}
		} while (startKey != null);
		// check data
		if (targetItem == null) {
    		// No matching item at all is reported as ILLEGAL_EVENT_DATA.
    		return new JBCPException(JBCPException.DB_ERROR, UtilMessage.ILLEGAL_EVENT_DATA.getString());
		}
		// extracting control data
		String enabled_str = safeGet(targetItem, "enabled");
		// A missing enabled attribute counts as enabled; any other value than "1", such as "0",
		// fails the read before the event table fields are replaced.
		this.eventsEnabled = (enabled_str == null || enabled_str.equals("1"));
		if (!this.eventsEnabled) {
    		return new JBCPException(JBCPException.DB_ERROR, UtilMessage.ILLEGAL_EVENT_DATA.getString());
		}
		// These attributes are read directly, while the optional ones further down go through
		// safeGet and become null when absent.
		this.eventsTableName = targetItem.get("events_table_name").getS();
		this.eventsHashKeyCol = targetItem.get("events_hash_key_name").getS();
		this.eventsHashKeyVal = targetItem.get("events_hash_key_value").getS();
		this.eventsSecondaryCol = targetItem.get("events_secondary_key_name").getS();
		this.eventsSecondaryVal = targetItem.get("events_secondary_key_prefix").getS();
		// This is the version stamp that shouldBeUpdated compares with eventsLastUpdated, and that
		// saveEvent persists: a whole number, up to a millisecond time.
		try {
			this.eventsModified = Long.valueOf( targetItem.get("modified").getN());
		} catch (NumberFormatException e) {
			return new JBCPException(JBCPException.DB_ERROR, UtilMessage.ILLEGAL_EVENT_DATA.getString());
		}
		this.eventsRequestToken = targetItem.get("request_token").getS();
		this.eventsUpdateVersion = targetItem.get("update_version").getS();
		this.eventsVersion = targetItem.get("version").getS();
		// safeGetList yields null when the attribute is missing, and the check below lets null
		// through.
		this.eventsS3Buckets = safeGetList(targetItem, "events_s3_buckets");
			// an empty bucket list is invalid
		if(this.eventsS3Buckets != null && this.eventsS3Buckets.size() == 0){
    		return new JBCPException(JBCPException.DB_ERROR, UtilMessage.ILLEGAL_EVENT_DATA.getString());
		}
		this.eventsS3Key = safeGet(targetItem, "events_s3_key");
		this.cloudFrontUrl = safeGet(targetItem, "events_url");
    		
		return null;
	}

	/**
	 * Builds a new client for every query call, with the endpoint of setEndpoint (the regional one
	 * unless set) and a 12000 ms connect timeout.
	 */
	private AmazonDynamoDBClient getDynamoDBClient(){
		ClientConfiguration clientConfig = getConfig();
		CustomCredentialProvider provider = new CustomCredentialProvider();
    	AmazonDynamoDBClient amazonDynamoDBClient = new AmazonDynamoDBClient(provider, clientConfig);
    	amazonDynamoDBClient.setEndpoint(endpoint);
    	return amazonDynamoDBClient;
	}
	
	/**
	 * Queries the event table for the items whose hash key equals the control value and whose sort
	 * key starts with the control prefix, in ascending sort-key order. Each item's value string is
	 * joined into one JSON text, which is then handed to saveEvent.
	 */
	private JBCPException getDynamoDbEvents() {
		Util.logD(TAG, "read Events Data");

		// make condition
		Condition hashKeyCondition = new Condition()
			.withComparisonOperator(ComparisonOperator.EQ.toString())
			.withAttributeValueList(new AttributeValue().withS(this.eventsHashKeyVal));
		// make secondary condition
		Condition secondaryCondition = new Condition()
			.withComparisonOperator(ComparisonOperator.BEGINS_WITH.toString())
			.withAttributeValueList(new AttributeValue().withS(this.eventsSecondaryVal));
		Map<String, Condition> keyConditions = new HashMap<String, Condition>();
		keyConditions.put(this.eventsHashKeyCol, hashKeyCondition);
		keyConditions.put(this.eventsSecondaryCol, secondaryCondition);

		Map<String,AttributeValue> startKey = null;
		// Fragments are joined in page order and up to 200 items per page; for example, values
		// "[{" and "}]" on two items give "[{}]". Items without a value are skipped.
		String dataAll = "";
		do {
			// make query
			QueryRequest query = new QueryRequest()
				.withTableName(this.eventsTableName)
				.withKeyConditions(keyConditions)
				.withScanIndexForward(true)
				.withLimit(200)
				.withExclusiveStartKey(startKey);

			// query
			try {
				QueryResult result = getDynamoDBClient().query(query);
				for (Map<String, AttributeValue> item : result.getItems()) {
					String dataItem = safeGet(item, "value");
					if(dataItem != null){
						dataAll += dataItem;
					}
				}
				// notify callback
				jbcpManager.onProgressEventsRead(result.getCount(), result.getScannedCount());
				startKey = result.getLastEvaluatedKey();
			} catch (AmazonClientException e) {
				e.printStackTrace();
				JBCPException jbcpException = new JBCPException(JBCPException.SYSTEM_ERROR, UtilMessage.AWS_CLIENT_ERROR.getString());
				jbcpException.initCause(e);
				return jbcpException;
			} catch (Exception e) {
				e.printStackTrace();
				JBCPException jbcpException = new JBCPException(JBCPException.SYSTEM_ERROR, UtilMessage.DB_ERROR.getString());
				jbcpException.initCause(e);
				return jbcpException;
			}
		} while (startKey != null);
		
		// update events data
		try {
			// saveEvent returns false when the joined text is empty or fails to parse, which
			// becomes ILLEGAL_EVENT_DATA; the stored stamp is then left as it was.
			if (saveEvent(dataAll)) {
	        	return null;
	        } else {
	    		return new JBCPException(JBCPException.DB_ERROR, UtilMessage.ILLEGAL_EVENT_DATA.getString());
	        }
		} catch (Exception e) {
			e.printStackTrace();
			JBCPException jbcpException = new JBCPException(JBCPException.SYSTEM_ERROR, UtilMessage.DB_ERROR.getString());
			jbcpException.initCause(e);
			return jbcpException;
		}
	}

    /**
     * Downloads the event JSON as a gzip body with a GET and saves it; updateEventDataSub chooses
     * it when the control item has events_url.
     */
    @Deprecated
    private JBCPException getDynamoDbEventsCloudFront(String urlstring) {
   		URL url;
    	try {
			url = new URL(urlstring);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			JBCPException jbcpException = new JBCPException(JBCPException.DB_ERROR, UtilMessage.ILLEGAL_EVENT_DATA.getString());
			jbcpException.initCause(e);
			return jbcpException;
		}
    	HttpURLConnection conn;
    	JBCPException jbcpException = null;
    	// retry up to 3 times, keeping the last error
    	for(int i = 0; i < 3; i++){
        	try {
        		// A non-empty proxy host routes the request through an HTTP proxy, on port 80 when
        		// no positive port is set.
        		if(JBCPManager.getProxyUrl() != null && !JBCPManager.getProxyUrl().equals("")){
        			int proxyPort = JBCPManager.getProxyPort();
    				if(proxyPort <= 0){
    					proxyPort = 80;
    				}
    				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(JBCPManager.getProxyUrl(), proxyPort));
        			conn = (HttpURLConnection)url.openConnection(proxy);
        		}
        		else{
        			conn = (HttpURLConnection)url.openConnection();
        		}
        		// Set timeout
        		conn.setConnectTimeout(20000);
        		conn.setReadTimeout(120000);
        		// Get by GET method
        		conn.setRequestMethod("GET");
        		conn.setUseCaches(false);
        		// Connect
        		conn.connect();
        		
        		// Any status other than 200 records AWS_CLOUDFRONT_ERROR and moves to the next
        		// attempt without reading the body.
        		if(conn.getResponseCode() != 200){
           			jbcpException = new JBCPException(JBCPException.SYSTEM_ERROR, UtilMessage.AWS_CLOUDFRONT_ERROR.getString());
           			continue;
        		}
        		InputStream in = conn.getInputStream();
        		// The body is always read as gzip; a body that is not gzip makes GZIPInputStream
        		// throw an IOException, which is reported as AWS_CLIENT_ERROR and retried.
        		GZIPInputStream zin = new GZIPInputStream(in);
	            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	            byte[] buffer = new byte[1024];
	            int len;
	            while((len = zin.read(buffer)) >= 0) {
	                outputStream.write(buffer, 0, len);
	            }
	            zin.close();
	            // decode and save events
	            String dataAll = new String(outputStream.toByteArray(), Charset.forName("UTF-8"));
	            outputStream.close();
	    		if (saveEvent(dataAll)) {
					return null;
		        }
	    		// A body that fails to parse is retried as well, so three bad downloads end with
	    		// this error.
	    		jbcpException = new JBCPException(JBCPException.DB_ERROR, UtilMessage.ILLEGAL_EVENT_DATA.getString());
	        } catch (ProtocolException e) {
        		e.printStackTrace();
        		jbcpException = new JBCPException(JBCPException.SYSTEM_ERROR, UtilMessage.AWS_CLIENT_ERROR.getString());
        		jbcpException.initCause(e);
	        } catch (IOException e) {
	    		e.printStackTrace();
        		jbcpException = new JBCPException(JBCPException.SYSTEM_ERROR, UtilMessage.AWS_CLIENT_ERROR.getString());
        		jbcpException.initCause(e);
	        } catch (Exception e) {
	       		e.printStackTrace();
        		jbcpException = new JBCPException(JBCPException.SYSTEM_ERROR, UtilMessage.DB_ERROR.getString());
        		jbcpException.initCause(e);
	        }
    	}
    	return jbcpException;
	}
    public static void setEndpoint(String endpoint) {
        DynamoDbAccess.endpoint = endpoint;
    }

    public static DynamoDbAccess getInstance(){
    	return dynamoDbAccess;
    }
	
	/**
	 * When decrypt returns null, the previous value stays; a null last_updated or malformed JSON
	 * resets it to -1, so the next comparison treats the remote data as newer.
	 */
	private void getLastUpdated() {
		String readStr = Util.decrypt(Util.readFile(context, EVENTS_CTL_FILE));	// read data from file
		try {
			if (readStr != null) {
				JSONObject jsonObject = new JSONObject(readStr);
				this.eventsLastUpdated = jsonObject.isNull("last_updated") ? -1 : jsonObject.getLong("last_updated");
			}
		} catch (JSONException e) {
			this.eventsLastUpdated = -1;
		}
	}

	/**
	 * Throws DB_ERROR when no event map could be loaded from memory or file, rather than returning
	 * null.
	 */
	public static Map<String, List<Event>> getLatestBeaconEventMap() throws JBCPException{
		if(!dynamoDbAccess.eventDataManager.isEventExists()){
			throw new JBCPException(JBCPException.DB_ERROR, UtilMessage.ILLEGAL_EVENT_DATA.getString());
		}
		return dynamoDbAccess.eventDataManager.getEventMap();
	}
	
	public static boolean isEventExists(){
		return dynamoDbAccess.eventDataManager.isEventExists();
	}
	
	/**
	 * Later calls are ignored, so the first context, manager and activation stay in use.
	 */
	public static void open(Context context, JBCPManager jbcpManager, Activation activation){
		if(dynamoDbAccess == null){
			dynamoDbAccess = new DynamoDbAccess(context, jbcpManager, activation);
		}
	}

	/**
	 * Parses and stores the event JSON first and writes the control file only after that succeeds,
	 * so the stamp never advances past data that failed to parse, and the next update fetches
	 * again.
	 */
	private boolean saveEvent(final String dataAll) {
		Util.logV(TAG, "events data=> "+dataAll);

		// decode events
		boolean isSuccess = this.eventDataManager.updateEventData(dataAll);
		if (!isSuccess) {
        	return false;
        }
        // save data to file
		String writeStr = Util.encrypt("{\"last_updated\":" + this.eventsModified + "}");	// to Json 
		Util.writeFile(context, writeStr, EVENTS_CTL_FILE);	// write data to file
		return true;
	}
	
	/**
	 * Without a listener, the result is true when the remote stamp exceeds the stored one: stored
	 * -1 and remote 1000 give true, both 1000 give false. With a listener, its answer decides; it
	 * receives the stored stamp as lastUpdatedAt and, as alreadyNewest, whether the remote stamp
	 * is not newer.
	 */
	private boolean shouldBeUpdated(){
		boolean _shouldBeUpdated = true;
		
		if(jbcpManager.getShouldUpdateEventsListener() == null){
			_shouldBeUpdated = (this.eventsModified > this.eventsLastUpdated);
		}
		else{
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("lastUpdatedAt", this.eventsLastUpdated);
			boolean alreadyNewest = this.eventsModified <= this.eventsLastUpdated;
			args.put("alreadyNewest", alreadyNewest);
			
			_shouldBeUpdated = jbcpManager.getShouldUpdateEventsListener().shouldUpdate(args);
		}
		
		return _shouldBeUpdated;
	}
	
	public static JBCPException updateEventData() {
		return dynamoDbAccess.updateEventDataSub();
	}
	
	/**
	 * The order matters: the stored stamp must be loaded and the control item read before
	 * shouldBeUpdated compares them. Returns null both after a successful fetch and when no update
	 * is needed.
	 */
	private JBCPException updateEventDataSub() {
		getLastUpdated();
		JBCPException jbcpException;
		jbcpException = getControlData();
		if(jbcpException != null){
			return jbcpException;
		}
		if(shouldBeUpdated()){
	        // get events data from DynamoDb or CloudFront
        	if(this.cloudFrontUrl == null){
        		jbcpException = getDynamoDbEvents();
        	}
        	else{
        		jbcpException = getDynamoDbEventsCloudFront(this.cloudFrontUrl);
        	}
		}
		return jbcpException;
	}

	/**
	 * Returns the string value of an attribute, or null when the item lacks that attribute.
	 */
	String safeGet(Map<String, AttributeValue> dynamoDBItem, String key) {
   		AttributeValue attributeValue = dynamoDBItem.get(key);
   		return attributeValue != null ? attributeValue.getS() : null;
	}
    
    /**
     * Returns the string-set value, or null when the item lacks that attribute.
     */
    List<String> safeGetList(Map<String, AttributeValue> dynamoDBItem, String key){
   		AttributeValue attributeValue = dynamoDBItem.get(key);
   		return attributeValue != null ? attributeValue.getSS() : null;
    }
	
	/**
	 * Holds the parsed event map; the map is replaced only by a successful parse, and the file is
	 * read on first access and not again once isExtracted is set.
	 */
	class EventDataManager{
		Context context;
		Map<String, List<Event>> eventMap;
		boolean isExtracted = false;
		
		EventDataManager(Context context){
			this.context = context;
		}

		/**
		 * isExtracted stays true even when the file was missing or did not parse, so getEventMap
		 * then returns null until updateEventData succeeds.
		 */
		void extractEventFromFile(){
			if(!this.isExtracted){
				synchronized (this) {
					this.parseEventJson(
							Util.decrypt(
									Util.readFile(this.context, EVENTS_DATA_FILE)
							)
					);
					this.isExtracted = true;
				}
			}
		}
		Map<String, List<Event>> getEventMap(){
			if(eventMap == null){
				extractEventFromFile();	
			}
			return eventMap;
		}
		boolean isEventExists(){
			return getEventMap() != null;
		}
		/**
		 * Null or empty input returns false without touching eventMap, and a failed parse also
		 * keeps the previous map.
		 */
		boolean parseEventJson(String jsonEvents){
			if(jsonEvents != null && !"".equals(jsonEvents)){
				EventManager eventManager = new EventManager(null);
				if(eventManager.parseJsonEvents(jsonEvents)){
					this.eventMap = eventManager.getBeaconEventMap();
					return true;
				}
			}
			return false;
		}
		/**
		 * Runs under the same lock as the file load and writes the encrypted JSON only when the
		 * parse succeeded, after the map has already been replaced in memory.
		 */
		boolean updateEventData(String jsonEvents){
			synchronized (this) {
				boolean isSuccess = parseEventJson(jsonEvents);
				if(isSuccess){
			       	// save data to file
					String encryptedEvents = Util.encrypt(jsonEvents);
					Util.writeFile(this.context, encryptedEvents, EVENTS_DATA_FILE);
				}
				return isSuccess;
			}
		}
	}
}
