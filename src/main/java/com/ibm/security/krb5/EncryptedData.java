/*
 * Holds an etype, an optional key version and ciphertext, made either by encrypting with a key for
 * a usage or by reading DER. decrypt and asn1Encode both work from those three fields.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.crypto.KerberosEType;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Data encrypted with a key for a key usage (RFC 4120 EncryptedData).
 */
public class EncryptedData {

    private int eType;
    /**
     * An Integer so that an absent kvno stays null and is left out of the encoding; the DER
     * constructor leaves it null when field 1 is missing.
     */
    private Integer kvno;
    private byte[] cipher;

    public EncryptedData(EncryptionKey key, byte[] plain, int usage) throws KrbException {
        eType = key.getEType();
        kvno = key.getKeyVersionNumber();
        cipher = KerberosEType.getInstance(eType).encrypt(plain, key.getBytes(), usage);
    }

    /** Reads an ASN.1 EncryptedData. */
    public EncryptedData(DerInputStream in) throws IOException {
        // The low five bits of each context tag give its field number, e.g. [2] is the cipher;
        // unknown field numbers are skipped.
        for (DerValue field : in.getSequence(3)) {
            DerInputStream data = field.getData();
            switch (field.getTag() & 0x1f) {
            case 0:
                eType = data.getInteger();
                break;
            case 1:
                kvno = data.getInteger();
                break;
            case 2:
                cipher = data.getOctetString();
                break;
            default:
                break;
            }
        }
    }

    public int getEType() {
        return eType;
    }

    /**
     * The etype used is the one recorded in the data, not the key's. The result is what
     * decryptedData returns for the cipher array after decrypt has run on it.
     */
    public byte[] decrypt(EncryptionKey key, int usage) throws KrbException {
        KerberosEType type = KerberosEType.getInstance(eType);
        type.decrypt(cipher, key.getBytes(), usage);
        return type.decryptedData(cipher);
    }

    public byte[] asn1Encode() {
        // The fields are written in tag order 0, 1, 2, as a DER sequence requires.
        DerOutputStream fields = new DerOutputStream().putTagged(0, new DerOutputStream().putInteger(eType));
        if (kvno != null) {
            fields.putTagged(1, new DerOutputStream().putInteger(kvno));
        }
        fields.putTagged(2, new DerOutputStream().putOctetString(cipher));
        return new DerOutputStream().putSequence(fields).toByteArray();
    }
}
