package com.galdelia;

/**
 * Exception thrown when the activation of JBCP fails.
 */
public class JBCPActivateException extends JBCPException {

    private static final long serialVersionUID = 1L;

    public JBCPActivateException(int code, String message) {
        super(code, message);
    }
}
