package com.fenvitra.tipsupport.security;

/**
 * An interface for obfuscating and un-obfuscating data.
 */
public interface Obfuscator {
    /**
     * Obfuscates the given data. This data can only be restored by an equally configured Obfuscator.
     *
     * @param original
     *            The original data.
     * @return The obfuscated data.
     */
    public String obfuscate(String original);

    /**
     * Restores the given data.
     *
     * @param obfuscated
     *            The obfuscated data.
     * @return The original data.
     * @throws ValidationException
     *             If the input data was invalid.
     */
    public String unobfuscate(String obfuscated) throws ValidationException;
}
