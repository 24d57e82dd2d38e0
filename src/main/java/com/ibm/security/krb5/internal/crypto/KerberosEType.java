/*
 * Declares what an encryption type offers: encryption, decryption, checksums and sizes. Its static
 * methods pick the implementation for an etype number and the etypes a configuration entry allows.
 * Only etype 16, implemented by Des3EType, is recognised, so configured lists are filtered down to
 * it. getDefaultsForKeys then keeps only the etypes that have a matching key.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Kerberos encryption type (RFC 3961), and the etypes in use.
 */
public abstract class KerberosEType {

    private static final int DES3_CBC_SHA1_KD = 16;

    public abstract int eType();

    public abstract byte[] decryptedData(byte[] ciphertext);

    public abstract int confounderSize();

    public abstract int minimumPadSize();

    public abstract int blockSize();

    public abstract byte[] calculateChecksum(byte[] baseKey, int usage) throws KrbCryptoException;

    public abstract int checksumSize();

    public abstract int checksumType();

    public abstract int keyType();

    public abstract int keySize();

    public abstract byte[] encrypt(byte[] plaintext, byte[] baseKey) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] plaintext, byte[] baseKey, byte[] iv) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] plaintext, byte[] baseKey, int usage) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] plaintext, byte[] baseKey, byte[] iv, int usage) throws KrbCryptoException;

    /**
     * The decrypt methods return nothing; the plaintext is read afterwards from decryptedData on
     * the same instance.
     */
    public abstract void decrypt(byte[] ciphertext, byte[] baseKey) throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] ciphertext, byte[] baseKey, byte[] iv) throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] ciphertext, byte[] baseKey, int usage) throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] ciphertext, byte[] baseKey, byte[] iv, int usage)
            throws KrbApErrException, KrbCryptoException;

    /** A new instance of the etype: an instance keeps the data it decrypted. */
    public static KerberosEType getInstance(int eType) throws KrbException {
        // Any other etype fails with code 14, which Krb5 maps to KDC_ERR_ETYPE_NOSUPP. Each call
        // makes a new instance, so one caller's decrypted data never reaches another.
        if (eType != DES3_CBC_SHA1_KD) {
            throw new KrbException(14);
        }
        return new Des3EType();
    }

    /**
     * The etypes that the [libdefaults] entry names (by name or number) and
     * that are implemented here; without any, the implemented ones.
     */
    public static int[] getDefaults(String configName) {
        String names = Config.getInstance().get(configName);
        List<Integer> eTypes = new ArrayList<>();
        // An absent entry gives no names. Entries are split on runs of whitespace or commas.
        // Unrecognised names are dropped and repeats are kept, so "16 des3-cbc-sha1-kd" yields 16
        // twice.
        for (String name : names == null ? new String[0] : names.split("[\\s,]+")) {
            if (name.equals("des3-cbc-sha1-kd") || name.equals(String.valueOf(DES3_CBC_SHA1_KD))) {
                eTypes.add(DES3_CBC_SHA1_KD);
            }
        }
        // When no recognised name is left, etype 16 alone is the default.
        return eTypes.isEmpty() ? new int[] { DES3_CBC_SHA1_KD } : eTypes.stream().mapToInt(Integer::intValue).toArray();
    }

    /** The defaults for which a key is given. */
    public static int[] getDefaultsForKeys(String configName, EncryptionKey[] keys) {
        // The configured order is kept, and the result is empty if no key matches any default.
        return Arrays.stream(getDefaults(configName)).filter(e -> EncryptionKey.findKey(e, keys) != null).toArray();
    }
}
