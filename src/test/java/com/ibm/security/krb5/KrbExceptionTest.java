/*
 * Checks that a KrbException takes its message from a bundle keyed by return code, that an unknown
 * code has none, and that equality and hashing follow the code.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class KrbExceptionTest {

    @Test
    void aReturnCodeGivesItsMessageFromTheBundle() {
        KrbException e = new KrbException(6);
        assertEquals("Client not found in Kerberos database", e.getMessage());
        assertEquals(e.getMessage(), e.returnCodeMessage());
        assertEquals("ASN.1 identifier does not match", new Asn1Exception(906).getMessage());
        // 999 has no entry in the bundle, so the message is null.
        assertNull(new KrbException(999).getMessage());
    }

    @Test
    void equalityFollowsTheReturnCode() {
        assertEquals(new KrbException(6), new KrbException(6));
        assertEquals(new KrbException(6).hashCode(), new KrbException(6).hashCode());
        assertNotEquals(new KrbException(6), new KrbException(7));
    }
}
