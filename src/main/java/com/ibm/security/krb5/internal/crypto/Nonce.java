/*
 * Draws a random int from one shared SecureRandom and clears its sign bit, giving 0 to
 * Integer.MAX_VALUE.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * The nonce of a KDC request: random and not negative.
 */
public class Nonce {

    private static final SecureRandom random = new SecureRandom();

    public static int generate() {
        return random.nextInt() & Integer.MAX_VALUE;
    }
}
