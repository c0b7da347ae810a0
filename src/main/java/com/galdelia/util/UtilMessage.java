/*
 * Pairs each SDK error with a JBCP error code and a message, so one constant gives both the number
 * and the text. Several constants share a code. For example, 1000 covers the authentication,
 * activation-data and parameter errors, and 1003 covers the URL, timeout and I/O errors. The code
 * alone therefore does not tell which of them happened.
 */
package com.galdelia.util;

/**
 * The SDK's messages, each with the JBCP error code that it goes with.
 */
public enum UtilMessage {
	AUTHENTICATION_ERROR(1000, "Authentication failed."),
	ILLEGAL_ACTIVATION_DATA(1000, "The activation data is not valid."),
	PARAMETER_ERROR(1000, "The activation parameters are not valid."),
	ILLEGAL_EVENT_DATA(1002, "The event data is not valid or has not been fetched."),
	ILLEGAL_URL(1003, "The URL is not valid."),
	TIMEOUT_ERROR(1003, "The network request timed out."),
	IO_ERROR(1003, "The network request failed."),
	BLUETOOTH_LE_NOT_SUPPORTED(1005, "Bluetooth LE is not supported on this device."),
	BLUETOOTH_LE_NOT_ENABLED(1006, "Bluetooth LE is not enabled."),
	START_SCAN_FAILED(1007, "Starting the beacon scan failed."),
	GPS_NOT_AUTHORIZED(1008, "Location is not permitted."),
	ILLEGAL_LOG_DATA(1009, "The log data is not valid."),
	TOO_FREQUENT_LOG(1010, "Logs are sent too frequently."),
	AWS_CLIENT_ERROR(9999, "The AWS client failed."),
	AWS_CLOUDFRONT_ERROR(9999, "The events file could not be fetched."),
	DB_ERROR(9999, "The event data could not be read."),
	/**
	 * The AWS, CloudFront, database and activation system errors all share code 9999, so only the
	 * message tells them apart.
	 */
	SYSTEM_ERR_IN_ACTIVATION(9999, "A system error occurred in the activation.");

	/**
	 * The code is not unique across constants, so it cannot be used to look up a single constant.
	 */
	private final int code;
	private final String message;

	UtilMessage(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getString() {
		return message;
	}
}
