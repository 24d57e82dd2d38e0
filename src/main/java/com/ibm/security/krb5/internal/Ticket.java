/*
 * Keeps a ticket's complete DER encoding exactly as read, without decoding its fields.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;

import java.io.IOException;

/**
 * A Kerberos ticket ([APPLICATION 1]), kept as the KDC encoded it: its
 * enc-part is for the service to read, not the client.
 */
public class Ticket {

    private final byte[] encoding;

    public Ticket(DerInputStream in) throws IOException {
        encoding = in.getDerValue().toByteArray();
    }

    public byte[] asn1Encode() {
        // A copy is returned so callers cannot change the stored encoding.
        return encoding.clone();
    }
}
