package com.galdelia;

/**
 * JBCP Exception<br>
 * Exception carrying a JBCP error code.
 */
public class JBCPException extends Exception {

    /**
     * Exception happens if all process is succeeded.
     */
    public static final int SUCCESS = 0;
    /**
     * Exception happens if the activation key is not valid for activating JBCP.
     */
    public static final int INVALID_ACTIVATION_KEY = 1000;
    /**
     * Exception happens if JBCP is called before the initialization.
     */
    public static final int NOT_INITIALIZE_YET = 1001;
    /**
     * Exception happens if an internal database occurs an error.
     */
    public static final int DB_ERROR = 1002;
    /**
     * Exception happens if network request is failed.
     */
    public static final int NETWORK_ERROR = 1003;
    /**
     * Exception happens if the access token is expired.
     */
    public static final int ACCESS_TOKEN_EXPIRED = 1004;

    /**
     * Misspelled name of BLUETOOTH_LE_NOT_SUPPORTED.
     * Use BLUETOOTH_LE_NOT_SUPPORTED instead.
     * Exception happens if Bluetooth LE is not supported on device running the application.
     */
    @Deprecated
    public static final int BLUTOOTHLE_NOT_SUPPORTED = 1005;
    /**
     * Exception happens if Bluetooth LE is not supported on device running the application.
     */
    public static final int BLUETOOTH_LE_NOT_SUPPORTED = 1005;
    /**
     * Misspelled name of BLUETOOTH_LE_NOT_ENABLED.<br>
     * Use BLUETOOTH_LE_NOT_ENABLED instead.<br>
     * Exception happens if Bluetooth LE is not enabled on device running the application.
     */
    @Deprecated
    public static final int BLUTOOTHLE_NOT_ENABLED = 1006;
    /**
     * Exception happens if Bluetooth LE is not enabled on device running the application.
     */
    public static final int BLUETOOTH_LE_NOT_ENABLED = 1006;
    /**
     * Exception happens if starting the beacon scan fails.
     */
    public static final int START_SCAN_FAILED = 1007;
    /**
     * Misspelled name of GPS_NOT_AUTHORIZED.<br>
     * Use GPS_NOT_AUTHORIZED instead.<br>
     * Exception happens if GPS is not authorized on device running the application.
     */
    @Deprecated
    public static final int GPS_NOT_AUTHRIZED = 1008;
    /**
     * Exception happens if GPS is not authorized on device running the application.
     */
    public static final int GPS_NOT_AUTHORIZED = 1008;
    /**
     * Exception happens if the log data is not valid.
     */
    public static final int ILLEGAL_LOG_DATA = 1009;
    /**
     * Exception happens if logging is called too frequently.
     */
    public static final int TOO_FREQUENT_LOG = 1010;

    /**
     * Exception happens if system error occurs.
     */
    public static final int SYSTEM_ERROR = 9999;

    /**
     * A fixed value keeps instances serialized earlier readable; changing it breaks their
     * deserialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Both constructors overwrite this, so SUCCESS is only the field's initial value.
     */
    private int exceptionCode = SUCCESS;

    public JBCPException(int code) {
        // The message is an empty string, not null, so getMessage returns "".
        super("");
        exceptionCode = code;
    }

    public JBCPException(int code, String message) {
        super(message);
        exceptionCode = code;
    }

    /**
     * Each deprecated alias has the same value as its corrected name, so comparing the code
     * matches either one. A switch can only list one name from each pair as a case label.
     */
    public int getCode() {
        return exceptionCode;
    }

    /**
     * This only delegates to the superclass message.
     */
    @Override
    public String getMessage() {
        return super.getMessage();
    }

}
