package com.galdelia;

/**
 * JBCP Runtime Exception<br>
 * Unchecked exception carrying a JBCP error code, for calls made before the SDK is ready.
 */
public class JBCPRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int exceptionCode;

    public JBCPRuntimeException(int code, String message) {
        super(message);
        exceptionCode = code;
    }

    public int getCode() {
        return exceptionCode;
    }
}
