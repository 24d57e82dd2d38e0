/*
 * Reads the jgss.msinterop switch anew on each call through Boolean.getBoolean, which ignores case
 * when it compares the value with "true".
 */
package com.ibm.security.jgss;

/**
 * Switches shared by the GSS mechanisms.
 */
public class GSSUtil {

    public static final String MS_INTEROP_PROPERTY = "jgss.msinterop";

    /** True while the Microsoft interoperability property is "true". */
    public static boolean useMSInterop() {
        return Boolean.getBoolean(MS_INTEROP_PROPERTY);
    }
}
