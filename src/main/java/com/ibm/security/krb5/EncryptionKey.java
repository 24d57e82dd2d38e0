/*
 * Carries raw key bytes with their etype and optional version. Keys come from the constructor,
 * from DER, or from a password through string-to-key. destroy zeroes the array in place, so
 * everyone holding that array sees zeros; clone copies the bytes, so a clone keeps its bytes when
 * the original is destroyed.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;

/**
 * A key of an encryption type, with its version when known
 * (RFC 4120 EncryptionKey).
 */
public class EncryptionKey implements Cloneable {

    private int keyType;
    private byte[] keyValue;
    /**
     * Null when the version is unknown; the DER constructor and string-to-key always leave it
     * null.
     */
    private Integer kvno;

    public EncryptionKey(byte[] keyValue, int keyType, Integer kvno) {
        this.keyValue = keyValue;
        this.keyType = keyType;
        this.kvno = kvno;
    }

    /** Reads an ASN.1 EncryptionKey. */
    public EncryptionKey(DerInputStream in) throws IOException {
        for (DerValue field : in.getSequence(2)) {
            if ((field.getTag() & 0x1f) == 0) {
                keyType = field.getData().getInteger();
            } else if ((field.getTag() & 0x1f) == 1) {
                keyValue = field.getData().getOctetString();
            }
        }
    }

    /** The principal's key from a password, salted as the KDC says, else with the principal's salt. */
    public static EncryptionKey acquireSecretKey(PrincipalName cname, char[] password, int eType,
                                                 PAData.SaltAndParams snp) throws KrbException {
        // The KDC's salt wins when it sends one; otherwise the principal's default salt is used,
        // e.g. user in realm R salts as "Ruser". The KDC's s2k params are passed on even when it
        // sends no salt.
        String salt = snp != null && snp.salt != null ? snp.salt : cname.getSalt();
        return acquireSecretKey(password, salt, eType, snp == null ? null : snp.params);
    }

    /** The string-to-key function of the etype; etype 16 is the one implemented. */
    public static EncryptionKey acquireSecretKey(char[] password, String salt, int eType, byte[] s2kparams)
            throws KrbException {
        // Any etype other than 16 fails with a KrbException before any key is derived.
        if (eType != 16) {
            throw new KrbException(14);
        }
        // The derived key has no version number.
        return new EncryptionKey(Des3EType.stringToKey(new String(password), salt), eType, null);
    }

    /** The first key of the etype, null when there is none. */
    public static EncryptionKey findKey(int eType, EncryptionKey[] keys) {
        // The first key of the etype in array order wins, so when several versions are present the
        // caller's order decides which one is used.
        for (EncryptionKey key : keys) {
            if (key.keyType == eType) {
                return key;
            }
        }
        return null;
    }

    public int getEType() {
        return keyType;
    }

    public byte[] getBytes() {
        return keyValue;
    }

    public Integer getKeyVersionNumber() {
        return kvno;
    }

    @Override
    public Object clone() {
        return new EncryptionKey(keyValue.clone(), keyType, kvno);
    }

    /** Overwrites the key bytes. */
    public void destroy() {
        Arrays.fill(keyValue, (byte) 0);
    }
}
