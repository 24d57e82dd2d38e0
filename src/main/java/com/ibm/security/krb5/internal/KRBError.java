/*
 * Parses a KRB-ERROR's fields from its DER value, keeping the error code and the raw e-data, and
 * saves the whole encoding for equality. getPA decodes the e-data as a SEQUENCE OF PA-DATA on
 * every call, so malformed e-data only shows up then, as an IOException.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;

/**
 * A KRB-ERROR message from the KDC (RFC 4120, [APPLICATION 30]).
 */
public class KRBError {

    private final byte[] encoding;
    private int errorCode;
    private byte[] eData;

    /** Reads the message's contents; its tag is the caller's to check. */
    public KRBError(DerValue message) throws IOException {
        encoding = message.toByteArray();
        // Each field is an explicit context tag, so its low five bits give the field number: [6]
        // is error-code and [12] is e-data. Other fields are skipped, and a missing error-code
        // leaves 0.
        for (DerValue field : message.getData().getSequence(13)) {
            if ((field.getTag() & 0x1f) == 6) {
                errorCode = field.getData().getInteger();
            } else if ((field.getTag() & 0x1f) == 12) {
                eData = field.getData().getOctetString();
            }
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The PA-DATA in e-data (METHOD-DATA), null when there is no e-data. */
    public PAData[] getPA() throws IOException {
        return eData == null ? null : PAData.parseSequence(new DerInputStream(eData));
    }

    @Override
    public boolean equals(Object obj) {
        // Two errors are equal only when their full encodings match byte for byte, tag and every
        // field included.
        return obj instanceof KRBError && Arrays.equals(encoding, ((KRBError) obj).encoding);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(encoding);
    }
}
