/*
 * Reads the clock once and DER-encodes that moment as a timestamp to the second plus a microsecond
 * field.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

/**
 * The client's time for PA-ENC-TIMESTAMP (RFC 4120 PA-ENC-TS-ENC).
 */
public class PAEncTSEnc {

    private final KerberosTime pATimeStamp;
    private final int pAUSec;

    /** The time now. */
    public PAEncTSEnc() {
        long now = System.currentTimeMillis();
        pATimeStamp = new KerberosTime(now);
        // The timestamp keeps only whole seconds, so the leftover milliseconds become microseconds
        // here: 1234 ms past the epoch gives 234000.
        pAUSec = (int) (now % 1000) * 1000;
    }

    public byte[] asn1Encode() {
        return new DerOutputStream().putSequence(new DerOutputStream()
                .putTagged(0, pATimeStamp.asn1Encode())
                .putTagged(1, new DerOutputStream().putInteger(pAUSec))).toByteArray();
    }
}
