/*
 * Reports whether the running Java platform supports the UTF-8 charset.
 */
package com.ibm.security.krb5.internal.util;

import java.nio.charset.Charset;

/**
 * Tells whether this platform encodes text as UTF-8.
 */
public class EncodingSupport {

    public static boolean isAvailable() {
        return Charset.isSupported("UTF-8");
    }
}
