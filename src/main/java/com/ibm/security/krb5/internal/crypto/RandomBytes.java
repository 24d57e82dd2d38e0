/*
 * Fills a new array of the requested length from one shared SecureRandom; a negative length throws
 * NegativeArraySizeException.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random bytes for confounders and keys.
 */
public class RandomBytes {

    private static final SecureRandom random = new SecureRandom();

    public static byte[] generate(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
