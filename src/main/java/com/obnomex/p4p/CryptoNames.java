package com.obnomex.p4p;

/**
 * The algorithm and class names that GoogleBillingManager verifies store signatures with. The
 * names are hidden on purpose and are not restored here: with none set, every signature check
 * fails, so no store purchase is taken as verified.
 */
public final class CryptoNames {

    /**
     * This is the only instance. Its fields are public and writable, so setting one changes it for
     * every check that reads it.
     */
    public static final CryptoNames INSTANCE = new CryptoNames();

    /**
     * Every name stays null until something outside sets it.
     */
    public String keyAlgorithm;
    public String signatureAlgorithm;
    public String verifierClassName;
    public String keyClassName;
    public String factoryMethodName;
    public String initMethodName;
    public String updateMethodName;
    public String verifyMethodName;
    public String byteArrayClassName;

    private CryptoNames() {
    }
}
