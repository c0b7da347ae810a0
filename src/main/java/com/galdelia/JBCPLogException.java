/*
 * Subclass of JBCPException whose constructors forward the given code and message unchanged.
 */
package com.galdelia;

public class JBCPLogException extends JBCPException {
    public static final int CODE = 500;

    public JBCPLogException(int code) {
        super(code);
    }

    public JBCPLogException(int code, String message) {
        super(code, message);
    }
}
