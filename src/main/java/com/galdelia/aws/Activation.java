/*
 * Activates this client against a web API and keeps the credentials it returns. execute replaces
 * the shared static instance, loads the encrypted activation data saved by an earlier run, and
 * parses it into the public fields. It calls activate when nothing is stored, when forced, or when
 * the expiry is near. activate runs activateSub on a worker thread, making at most five attempts
 * while the server answers 409, and turns the result code into a JBCPActivateException.
 * activateSub signs the request with HMAC-SHA1, POSTs JSON to hostUrl plus "authenticate", parses
 * the reply and saves it encrypted, so later runs can skip the network.
 */
package com.galdelia.aws;

import android.content.Context;
import android.util.Base64;

import com.amazonaws.util.DateUtils;
import com.galdelia.JBCPActivateException;
import com.galdelia.JBCPException;
import com.galdelia.JBCPManager;
import com.galdelia.util.Util;
import com.galdelia.util.UtilMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class Activation {

    private static final String ACTIVATION_DATA_FILE = "jbcp_activation_data";
    /**
     * Result codes pass from activateSub to activate's switch. Negative values are failures, 0 is
     * success, and 1 (UUID_CREATION_FAILED) is the one code that makes activate try again.
     */
    private static final int AUTH_ERROR = -3;
    private static final String AUTH_PATH = "authenticate";
    private static final int ILLEGAL_ACTIVATION_DATA = -4;
    private static final int ILLEGAL_URL = -2;
    private static final int IO_ERROR = -6;
    private static final String JBCP_CMS_VERSION = "2.0";
    private static final int PARAMETER_ERROR = -1;
    private static final int SUCCESS = 0;
    private static final int SYSTEM_ERROR = -999;
    private static final int TIMEOUT_ERROR = -5;
    private static final int UNKNOWN_ERROR = -901;
    private static final int UUID_CREATION_FAILED = 1;
    /**
     * Paths are appended to this value with no separator, so it must end with '/'.
     */
    private static String hostUrl = "https://api.galdelia.com/api/";

    //======================================
    //
    //	static methods
    //
    //======================================

    private static Activation activation = null;

    public static void execute(Context context, String request_token, String secret_token) throws JBCPException {
        execute(context, request_token, secret_token, false);
    }

    /**
     * Each call builds a new shared instance, so values set on an earlier instance are dropped.
     * Stored data that fails parseJsonObject throws code 1000 without contacting the server. Data
     * that parses but expires within 12 hours, or force set to true, makes the call activate again
     * using the stored user_id.
     */
    public static void execute(Context context, String request_token, String secret_token, boolean force) throws JBCPException {

        activation = new Activation(context);
        activation.requestToken = request_token;
        activation.secretToken = secret_token;

        // Util.decrypt of Util.readFile yields null when there is nothing usable, and that sends
        // control straight to activate with user_id still null.
        String activation_info = activation.getActivationString();
        if(activation_info == null){
            activation.activate();
        }else{
            if(!activation.parseJsonObject(activation_info)){
                throw new JBCPActivateException(1000, UtilMessage.ILLEGAL_ACTIVATION_DATA.getString());
            }
            if(force || activation.isExpired()){
                activation.activate();
            }
        }
    }

    /**
     * Reads and decrypts the file again on every call instead of returning cached fields. It
     * returns null until execute or initialize has created the shared instance.
     */
    public static String getActivationInfo(){
        if(activation != null){
            return activation.getActivationString();
        }else{
            return null;
        }
    }

    public static String getHostUrl() {
        return hostUrl;
    }

    public static Activation getInstance() {
        return activation;
    }

    /**
     * Replaces the shared instance without loading stored data, so every parsed field stays null
     * or 0 until execute or activate runs.
     */
    public static Activation initialize(Context context) {
        activation = new Activation(context);
        return activation;
    }

    /**
     * Only requests built after this call use the new base; execute reads it on each activateSub
     * attempt.
     */
    public static void setHostUrl(String hostUrl) {
        Activation.hostUrl = hostUrl;
    }

    //======================================
    //
    //	public properties
    //
    //======================================


    //----------------------------------------
    //	request information
    //----------------------------------------
    public String requestToken;
    public String secretToken;
    /**
     * Set from the response's "version" field, and parseJsonObject accepts only "1.0".
     */
    public String version;


    //----------------------------------------
    //	access token related
    //----------------------------------------
    public String access_token_value;
    public long access_token_created_at;
    /**
     * Epoch seconds taken from aws.expired_at; isExpired compares against this field.
     */
    public long access_token_expired_at;


    //----------------------------------------
    //	user related
    //----------------------------------------
    public String user_id;


    //----------------------------------------
    //	aws related
    //----------------------------------------
    public String aws_access_key_id;
    public String aws_secret_access_key;
    public String aws_session_token;
    public long aws_expired_at;


    //----------------------------------------
    //	dynamo related
    //----------------------------------------
    public String dynamo_table_name;
    public String dynamo_hashkey_col;
    public String dynamo_hashkey_val;
    public String dynamo_secondarykey_col;
    public String dynamo_secondarykey_val;


    //----------------------------------------
    //	kinesis related
    //----------------------------------------
    public String kinesis_stream;
    public String kinesis_hash;



    //======================================
    //	instance properties
    //======================================

    private Context context;

    //	placed here to give them scope across the thread.
    private Throwable activateException;
    /**
     * Written on the worker thread and read by activate after join(), which makes the write
     * visible to the calling thread.
     */
    private int activationResult;
    private String packageName;

    //======================================
    //	consructor
    //======================================
    private Activation(Context context){
        this.context = context;
        // An empty name from JBCPManager falls back to the application's own package name, which
        // is sent as application_identifier.
        this.packageName = JBCPManager.getPackageName().equals("") ? this.context.getPackageName() : JBCPManager.getPackageName();
        version = access_token_value = aws_access_key_id = aws_secret_access_key = aws_session_token = user_id = dynamo_table_name = dynamo_hashkey_col = dynamo_hashkey_val = dynamo_secondarykey_col = dynamo_secondarykey_val = null;
        aws_expired_at = access_token_created_at = access_token_expired_at = 0;
    }





    //======================================
    //	activation executing method
    //======================================
    private int activateSub() {

        // Whole seconds since the epoch, e.g. 12345678 ms becomes "12345".
        String timestamp = Long.toString(new Date().getTime() / 1000);
        String root = hostUrl + "authenticate?";
        // Only the signature uses this query-style string; the request itself is a POST. The
        // server has to rebuild the same string from the body fields, with an empty uuid when
        // user_id is null.
        String queryStr =
                root + "request_token=" + requestToken +
                "&uuid=" + ((user_id != null) ? user_id : "") +
                "&timestamp=" + timestamp +
                "&version=" + JBCP_CMS_VERSION;
        String signature;

        try {
            // A null secretToken throws NullPointerException here, which the worker thread's
            // handler turns into UNKNOWN_ERROR.
            SecretKeySpec keySpec = new SecretKeySpec(secretToken.getBytes(), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(keySpec);
            byte[] rawHmac = mac.doFinal(queryStr.getBytes());
            // NO_WRAP leaves out line breaks, so the signature goes into the JSON as a single
            // clean string.
            signature = Base64.encodeToString(rawHmac, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return SYSTEM_ERROR;
        } catch (InvalidKeyException e) {
            return PARAMETER_ERROR;
        }

        // create http body
        JSONObject result = new JSONObject();
        try {
            JSONObject user = new JSONObject();
            // JSONObject.put with a plain null would remove the key; JSONObject.NULL keeps
            // "identifier" and sends it as JSON null.
            user.put("identifier", user_id != null ? user_id : JSONObject.NULL);

            result.put("request_token", requestToken);
            result.put("signature", signature);
            result.put("user", user);
            result.put("timestamp", timestamp);
            result.put("version", JBCP_CMS_VERSION);
            result.put("application_identifier", packageName);
            result.put("os", "android");

        } catch (JSONException e) {
            return PARAMETER_ERROR;
        }

        String httpBody = result.toString();

        // create connection
        URL url;
        HttpURLConnection conn = null;
        try {
            url = new URL(hostUrl + AUTH_PATH);
        } catch (MalformedURLException e) {
            return ILLEGAL_URL;
        }

        try {

            // Without a proxy host the connection goes direct. With one, a port of zero or less
            // falls back to 80.
            if (JBCPManager.getProxyUrl() == null || JBCPManager.getProxyUrl().equals("")) {
                conn = (HttpURLConnection) url.openConnection();
            }
            else {
                int port = JBCPManager.getProxyPort();
                if (port <= 0) {
                    port = 80;
                }
                conn = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(JBCPManager.getProxyUrl(), port)));
            }
            // Connect waits up to 20 s and read up to 120 s; either timeout raises
            // SocketTimeoutException, which becomes TIMEOUT_ERROR.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(120000);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Content-Length", String.valueOf(httpBody.length()));
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            // write body to output stream
            OutputStream out = conn.getOutputStream();
            out.write(httpBody.getBytes());
            out.flush();
            out.close();

            // 409 returns UUID_CREATION_FAILED so that activate tries again. Other statuses fall
            // through; for codes of 400 and above, getInputStream throws IOException, giving
            // IO_ERROR.
            switch (conn.getResponseCode()) {
                case 400:
                    return PARAMETER_ERROR;
                case 401:
                    return AUTH_ERROR;
                case 409:
                    return UUID_CREATION_FAILED;
                default:
                    break; // any other status: read the response
            }

            // read response
            InputStream in = conn.getInputStream();
            StringBuilder sb = new StringBuilder();
            byte[] buf = new byte[1024];
            int len;

            // read returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                sb.append(new String(buf, 0, len));
            }
            String response = sb.toString();

            // Parsing fills the public fields, and only a response that parses is written to
            // storage, so a later execute never loads data it cannot read.
            if (!parseJsonObject(response)) {
                return ILLEGAL_ACTIVATION_DATA;
            }

            // getActivationString reverses this step: it reads the same file and decrypts it.
            response = Util.encrypt(response);
            Util.writeFile(context, response, ACTIVATION_DATA_FILE);

        } catch (SocketTimeoutException e) {
            return TIMEOUT_ERROR;
        } catch (IOException e) {
            return IO_ERROR;
        } finally {
            // Runs on the early returns from the status switch as well, so each attempt releases
            // its connection.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return SUCCESS;
    }

    private String getActivationString(){
        return Util.decrypt(Util.readFile(context, ACTIVATION_DATA_FILE));
    }

	/**
	 * Returns false as soon as a required object is missing or the version is not "1.0". Because
	 * all fields are cleared first, a failure leaves them empty or partly filled. Leaf values use
	 * optString and optLong, so a missing leaf gives "" or 0 instead of a failure.
	 */
	private boolean parseJsonObject(String activation_info){
		boolean result = false;
		JSONObject response, access_token, user, aws, dynamo, control, primary_keys, secondary_keys, kinesis;
		try{
			response = new JSONObject(activation_info);
		}catch(JSONException e){
			return false;
		}

        version = access_token_value = aws_access_key_id = aws_secret_access_key = aws_session_token = user_id = dynamo_table_name = dynamo_hashkey_col = dynamo_hashkey_val = dynamo_secondarykey_col = dynamo_secondarykey_val = kinesis_stream = kinesis_hash = null;
        aws_expired_at = access_token_created_at = access_token_expired_at = 0;


		// check version
		version = response.optString("version");
		// optString returns "" for a missing key, so in practice only the equals check rejects a
		// bad version.
		if(version == null || !version.equals("1.0")){
			return false;
		}


		// if not exist, return false
		if( (access_token = response.optJSONObject("access_token")) == null ||
			(user   = response.optJSONObject("user"))   == null ||
			(aws    = response.optJSONObject("aws"))    == null){
			return false;
		}

		// parse access_token
		access_token_value      = access_token.optString("value");
		access_token_created_at = access_token.optLong("created_at");

		// parse user
		user_id = user.optString("identifier");

		// parse aws
		aws_access_key_id     = aws.optString("access_key_id");
		aws_secret_access_key = aws.optString("secret_access_key");
		aws_session_token     = aws.optString("session_token");
		// Converts the ISO 8601 expiry to epoch seconds, e.g. 5000 ms becomes 5.
		access_token_expired_at = DateUtils.parseISO8601Date(aws.optString("expired_at")).getTime() / 1000;

		// if not exist, return false
		if( (dynamo = aws.optJSONObject("dynamo")) == null){
			return false;
		}

		// if not exist, return false
		if( (control      = dynamo.optJSONObject("control")) == null){
			return false;
		}

		// parse dynamo control
		dynamo_table_name = control.optString("table_name");

		// if not exist, return false
		if( (primary_keys = control.optJSONObject("hash_key")) == null ||
			(secondary_keys = control.optJSONObject("secondary_key")) == null){
			return false;
		}

		// parse dynamo keys
		dynamo_hashkey_col     = primary_keys.optString("column_name");
		dynamo_hashkey_val     = primary_keys.optString("value");
		dynamo_secondarykey_col = secondary_keys.optString("column_name");
		dynamo_secondarykey_val = secondary_keys.optString("value");

		// if not exist, return false
		if( (kinesis = aws.optJSONObject("kinesis")) == null){
			return false;
		}

		// parsing kinesis keys
		kinesis_stream = kinesis.optString("stream");
		kinesis_hash = kinesis.optString("hash");

		return true;
	}


    /**
     * Seeding activationResult with UUID_CREATION_FAILED makes the loop condition true for the
     * first attempt. Any other result stops the loop, so at most five attempts are made.
     */
    protected void activate() throws JBCPException {

        activateException = null;
        activationResult = UUID_CREATION_FAILED;

        // retry activation up to 5 times
        for (int i = 0; activationResult == UUID_CREATION_FAILED && i < 5; i++) {

            // sleep specified time after first activation.
            if (i != 0) {
                try {
                    // Waits 2 s before each retry, so five attempts add up to 8 s of sleep on top
                    // of request time.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // The caller asked to stop: the interrupt is kept and no more attempts run.
                    Thread.currentThread().interrupt();
                    // Leaves activationResult at the last attempt's value, so the switch below
                    // still reports that attempt.
                    break;
                }
            }


            // Execution in another thread
            Thread thr = new Thread() {
                @Override
                public void run() {
                    // The network work runs off the calling thread, but the caller still blocks in
                    // join() until it finishes.
                    activationResult = activateSub();
                }
            };
            // An exception escaping activateSub, such as a runtime error while parsing, is
            // recorded here. UNKNOWN_ERROR then ends the loop, and its message becomes the thrown
            // message.
            thr.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
		            e.printStackTrace();
                    activateException = e;
                    activationResult = UNKNOWN_ERROR;
                }
            });
            thr.start();

            // wait until activation thread exits
            try {
                thr.join();
            } catch (InterruptedException e) {
		        e.printStackTrace();
            }
        }

        // Code 1000 covers bad input, authentication and data errors; 1003 covers URL, timeout and
        // I/O failures; 9999 covers system and unknown errors. SUCCESS returns normally.
        switch (activationResult) {
            case SUCCESS:
                break;
            case ILLEGAL_URL:
                throw new JBCPActivateException(1003, UtilMessage.ILLEGAL_URL.getString());
            case AUTH_ERROR:
                throw new JBCPActivateException(1000, UtilMessage.AUTHENTICATION_ERROR.getString());
            case ILLEGAL_ACTIVATION_DATA:
                throw new JBCPActivateException(1000, UtilMessage.ILLEGAL_ACTIVATION_DATA.getString());
            case TIMEOUT_ERROR:
                throw new JBCPActivateException(1003, UtilMessage.TIMEOUT_ERROR.getString());
            case IO_ERROR:
                throw new JBCPActivateException(1003, UtilMessage.IO_ERROR.getString());
            case UUID_CREATION_FAILED: // still the retry code after the last attempt
            case SYSTEM_ERROR:
                throw new JBCPActivateException(9999, UtilMessage.SYSTEM_ERR_IN_ACTIVATION.getString());
            case PARAMETER_ERROR:
                throw new JBCPActivateException(1000, UtilMessage.PARAMETER_ERROR.getString());
            case UNKNOWN_ERROR:
                throw new JBCPActivateException(9999, activateException != null ? activateException.getMessage() : UtilMessage.SYSTEM_ERR_IN_ACTIVATION.getString());
        }
    }

    /**
     * True when the expiry is less than 12 hours away. For example, at now 100000 s the threshold
     * is 143200, so an expiry of 140000 counts as expired. Unparsed fields (0) also count as
     * expired.
     */
    protected boolean isExpired(){
        return access_token_expired_at < System.currentTimeMillis() / 1000 + 60 * 60 * 12; // expired_at is within 12 hours
    }

    @Deprecated
    public void refresh(boolean really) throws JBCPException {
        // Acts on the shared static instance, not on this object.
        if (really || activation.isExpired()) {
            activation.activate();
        }
    }
}
