package com.fenvitra.tipsupport.security;

/**
 * An exception that indicates a problem when verifying obfuscated data.
 */
public class ValidationException extends Exception {
    /**
     * Fixed serial version; changing it breaks deserialization of previously serialized instances.
     */
    private static final long serialVersionUID = 1L;

    public ValidationException() {
    }

    public ValidationException(String s) {
        super(s);
    }
}
