/*
 * Converts in both directions between epoch milliseconds and the fifteen-character UTC
 * GeneralizedTime that Kerberos uses. One shared formatter does both parsing and formatting;
 * java.time formatters are immutable and thread-safe.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * A Kerberos time: GeneralizedTime in UTC to the second, "YYYYMMDDHHMMSSZ".
 */
public class KerberosTime {

    private static final DateTimeFormatter format =
            DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'").withZone(ZoneOffset.UTC);

    private final long millis;

    public KerberosTime(long millis) {
        this.millis = millis;
    }

    public KerberosTime(DerInputStream in) throws IOException {
        try {
            // Any malformed or out-of-range text is rethrown as IOException, so callers see one
            // kind of decoding failure.
            millis = Instant.from(format.parse(in.getGeneralizedTime())).toEpochMilli();
        } catch (DateTimeException e) {
            throw new IOException(e);
        }
    }

    public byte[] asn1Encode() {
        return new DerOutputStream().putGeneralizedTime(toString()).toByteArray();
    }

    @Override
    public String toString() {
        // Milliseconds are dropped: 1500 ms formats as "19700101000001Z".
        return format.format(Instant.ofEpochMilli(millis));
    }
}
