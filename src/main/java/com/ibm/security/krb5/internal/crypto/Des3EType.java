/*
 * Implements the DES3 Kerberos encryption type with an HMAC integrity check. The usage-taking
 * encrypt prepends an 8-byte random confounder, zero-pads to whole blocks, enciphers with a key
 * derived for the usage, and appends a 20-byte HMAC of the padded plaintext made with a second
 * derived key. The usage-taking decrypt reverses this, checks the HMAC, and stores the plaintext
 * minus its confounder for decryptedData to return. Both derived keys come from deriveKey, which
 * spreads cipher output through makeKey into a 24-byte key; stringToKey builds a base key from
 * text the same way.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.EncodingSupport;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements DES3-CBC-HMAC/SHA1.
 */

public final class Des3EType extends KerberosEType {
    /**
     * Key usage numbers; the usage-taking encrypt and decrypt write the chosen number big-endian
     * into the first four bytes of the key derivation constant.
     */
    public static final int KD_AS_REQ_PA_ENC_TS = 1;
    public static final int KD_KDC_REP_TICKET = 2;
    public static final int KD_AS_REP_ENCPART = 3;
    public static final int KD_TGS_REQ_AD_SESSKEY = 4;
    public static final int KD_TGS_REQ_AD_SUBKEY = 5;
    public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
    public static final int KD_TGS_REQ_AUTH = 7;
    public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
    public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
    public static final int KD_AP_REQ_AUTH_CKSUM = 10;
    public static final int KD_AP_REQ_AUTH = 11;
    public static final int KD_AP_REP_ENCPART = 12;
    public static final int KD_KRB_PRIV_ENCPART = 13;
    public static final int KD_KRB_CRED_ENCPART = 14;
    public static final int KD_KRB_SAFE_CKSUM = 15;
    public static final int KD_APP_DATA_ENCRYPT = 16;
    public static final int KD_APP_DATA_CKSUM = 17;
    public static final int KD_KRB_ERROR_CKSUM = 18;
    public static final int KD_AD_KDCISSUED_CKSUM = 19;
    public static final int KD_AD_MTE = 20;
    public static final int KD_AD_ITE = 21;
    public static final int KD_GSS_DES_WRAP = 22;
    public static final int KD_GSS_DES_MIC = 23;
    public static final int KD_GSS_DES_SEQ = 24;
    /**
     * Values for the fifth byte of the derivation constant. KD_ENCRYPTION (0xAA) selects the
     * cipher key and KD_INTEGRITY (0x55) selects the HMAC key, so one usage yields two distinct
     * keys.
     */
    public static final byte KD_CHECKSUM = -103;
    public static final byte KD_ENCRYPTION = -86;
    public static final byte KD_INTEGRITY = 85;
    /**
     * 24 bytes is three 8-byte blocks; makeKey builds each block from 7 of the 21 NFOLD_SIZE
     * bytes.
     */
    public static final int KEY_SIZE = 24;
    public static final int NFOLD_SIZE = 21;
    public static final int BLOCK_SIZE = 8;
    public static final int SHA1_DIGEST_SIZE = 20;
    /**
     * Derivation constant that stringToKey applies after building the raw key from text.
     */
    private static final byte[] KERBEROS;
    /**
     * Eight zero bytes, used as the IV whenever a caller passes null.
     */
    private static final byte[] ZERO_IV;
    /**
     * Prefix for debug output, set in the static block.
     */
    private static String DES3;
    /**
     * Output of the last successful usage-taking decrypt, which decryptedData returns. It lives on
     * the instance, so each successful decrypt overwrites the previous result, and it is null
     * until the first one.
     */
    private byte[] decrypted = null;
    /**
     * Message and algorithm-name table filled in the static block; methods index into it for error
     * text, debug text and the names passed to Cipher, Mac and SecretKeySpec.
     */
    private static final String[] messages;

    @Override
    public int eType() {
        return 16;
    }

    /**
     * Returns the stored field rather than working on its argument, so it is only meaningful after
     * the usage-taking decrypt has succeeded.
     */
    @Override
    public final byte[] decryptedData(final byte[] ciphertext) {
        return decrypted;
    }

    @Override
    public int confounderSize() {
        return Des3EType.BLOCK_SIZE;
    }

    @Override
    public int minimumPadSize() {
        return 0;
    }

    @Override
    public int blockSize() {
        return Des3EType.BLOCK_SIZE;
    }

    @Override
    public byte[] calculateChecksum(final byte[] baseKey, final int usage) throws KrbCryptoException {
        return null;
    }

    @Override
    public int checksumSize() {
        return -1;
    }

    @Override
    public int checksumType() {
        return -1;
    }

    @Override
    public int keyType() {
        return 16;
    }

    @Override
    public int keySize() {
        return Des3EType.KEY_SIZE;
    }

    /**
     * The overloads without a usage number have no way to derive keys, so they throw instead of
     * encrypting or decrypting.
     */
    @Override
    public final byte[] encrypt(final byte[] plaintext, final byte[] baseKey, final byte[] iv) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(messages[40]);
        return null;
    }

    @Override
    public final void decrypt(final byte[] ciphertext, final byte[] baseKey, final byte[] iv) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(messages[48]);
    }

    @Override
    public final byte[] encrypt(final byte[] plaintext, final byte[] baseKey) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(messages[36]);
        return null;
    }

    @Override
    public final void decrypt(final byte[] ciphertext, final byte[] baseKey) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(messages[41]);
    }

    /**
     * Delegates with a null IV, which the four-argument decrypt replaces with ZERO_IV.
     */
    @Override
    public final void decrypt(final byte[] ciphertext, final byte[] baseKey, final int usage) throws KrbApErrException, KrbCryptoException {
        decrypt(ciphertext, baseKey, null, usage);
    }

    /**
     * Splits the input into enciphered data and a trailing 20-byte HMAC, then deciphers with the
     * encryption key. It recomputes the HMAC over the whole deciphered buffer with the integrity
     * key, compares the two, and keeps what follows the 8-byte confounder. The derived keys are
     * zeroed whether or not it succeeds.
     */
    @Override
    public final void decrypt(final byte[] ciphertext, final byte[] baseKey, byte[] iv, final int usage) throws KrbApErrException, KrbCryptoException {
        if (Krb5Debug.on(Debug.OPTS_CAT_MIC)) {
            final Krb5Debug krb5Debug = new Krb5Debug(Des3EType.messages[11] + Thread.currentThread().getName() + Des3EType.messages[12]);
            krb5Debug.out(Debug.OPTS_CAT_MIC, Des3EType.DES3 + Des3EType.messages[14] + usage);
        }
        checkInputs(ciphertext, baseKey, iv, usage);
        // At least the 20 HMAC bytes must be present; a 20-byte input leaves an empty enciphered
        // part.
        if (ciphertext.length < Des3EType.SHA1_DIGEST_SIZE) {
            I18NException.throwIllegalArgumentException(Des3EType.messages[9]);
        }
        if (iv == null) {
            iv = Des3EType.ZERO_IV;
        }
        byte[] ke = null;
        byte[] ki = null;
        try {
            // Five-byte constant: bytes 0–3 hold the usage and byte 4 holds the key-kind marker.
            // For usage 3 this gives {0,0,0,3,0xAA} for the cipher key and {0,0,0,3,0x55} for the
            // HMAC key.
            final byte[] hmac_derive_key_prefix = new byte[5];
            intToBytesMSBF(usage, hmac_derive_key_prefix);
            // Example: 44 input bytes give checksumStart 24, so bytes 0–23 are deciphered and
            // bytes 24–43 are the received HMAC.
            int checksumStart = ciphertext.length - Des3EType.SHA1_DIGEST_SIZE;
            final byte[] encData = new byte[checksumStart];
            System.arraycopy(ciphertext, 0, encData, 0, checksumStart);
            hmac_derive_key_prefix[hmac_derive_key_prefix.length - 1] = Des3EType.KD_ENCRYPTION;
            ke = deriveKey(baseKey, hmac_derive_key_prefix);
            final byte[] plaintext = des3encrypt(encData, iv, ke, Cipher.DECRYPT_MODE);
            final byte[] checksum = new byte[Des3EType.SHA1_DIGEST_SIZE];
            System.arraycopy(ciphertext, checksumStart, checksum, 0, Des3EType.SHA1_DIGEST_SIZE);
            // The same buffer is reused; only the last byte changes, so the integrity key differs
            // from the cipher key only through that marker.
            hmac_derive_key_prefix[hmac_derive_key_prefix.length - 1] = Des3EType.KD_INTEGRITY;
            ki = deriveKey(baseKey, hmac_derive_key_prefix);
            // The HMAC covers confounder, data and padding, matching what encrypt hashed before
            // enciphering.
            final byte[] digest = hmacSha1(plaintext, ki);
            // MessageDigest.isEqual compares the whole arrays; any mismatch ends with
            // KrbApErrException code 31 and stores nothing in decrypted.
            if (!MessageDigest.isEqual(digest, checksum)) {
                if (Krb5Debug.on(Debug.OPTS_CAT_MIC)) {
                    final Krb5Debug krb5Debug = new Krb5Debug(Des3EType.messages[6] + Thread.currentThread().getName() + Des3EType.messages[7]);
                    krb5Debug.out(Debug.OPTS_CAT_MIC, Des3EType.DES3 + Des3EType.messages[4]);
                    krb5Debug.out(Debug.OPTS_CAT_MIC, Des3EType.DES3 + Des3EType.messages[13] + new HexDumpEncoder().encodeBuffer(checksum));
                }
                throw new KrbApErrException(31);
            }
            // Guards the confounder strip below, which needs at least one full block.
            if (plaintext.length < Des3EType.BLOCK_SIZE) {
                throw new KrbApErrException(31, Des3EType.messages[8], null);
            }
            // Drops only the confounder; any zero padding added by encrypt stays at the end of the
            // result.
            final byte[] d = new byte[plaintext.length - Des3EType.BLOCK_SIZE];
            System.arraycopy(plaintext, Des3EType.BLOCK_SIZE, d, 0, d.length);
            this.decrypted = d;
            if (Krb5Debug.on(Debug.OPTS_CAT_MIC)) {
                final Krb5Debug krb5Debug = new Krb5Debug(Des3EType.messages[5] + Thread.currentThread().getName() + Des3EType.messages[15]);
                krb5Debug.out(Debug.OPTS_CAT_MIC, Des3EType.DES3 + Des3EType.messages[10]);
                krb5Debug.out(Debug.OPTS_CAT_MIC, this.decrypted);
            }
        } catch (KrbCryptoException kce) {
            throw kce;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            // Runs on success and on failure so the derived keys never outlive the call.
            if (ke != null) {
                Arrays.fill(ke, (byte)0);
            }
            if (ki != null) {
                Arrays.fill(ki, (byte)0);
            }
        }
    }

    /**
     * Delegates with a null IV, which becomes ZERO_IV.
     */
    @Override
    public final byte[] encrypt(final byte[] plaintext, final byte[] baseKey, final int usage) throws KrbCryptoException {
        return encrypt(plaintext, baseKey, null, usage);
    }

    /**
     * Derives the cipher and HMAC keys for the usage and builds confounder, plaintext and zero
     * padding in one buffer. It enciphers that buffer and returns the cipher output followed by
     * the 20-byte HMAC of the unenciphered buffer.
     */
    @Override
    public final byte[] encrypt(final byte[] plaintext, final byte[] baseKey, byte[] iv, final int usage) throws KrbCryptoException {
        if (Krb5Debug.on(Debug.OPTS_CAT_MIC)) {
            final Krb5Debug krb5Debug = new Krb5Debug(Des3EType.messages[20] + Thread.currentThread().getName() + Des3EType.messages[19]);
            krb5Debug.out(Debug.OPTS_CAT_MIC, Des3EType.DES3 + Des3EType.messages[22] + usage);
        }
        checkInputs(plaintext, baseKey, iv, usage);
        if (iv == null) {
            iv = Des3EType.ZERO_IV;
        }
        byte[] ke = null;
        byte[] ki = null;
        try {
            final byte[] hmac_derive_key_prefix = new byte[5];
            intToBytesMSBF(usage, hmac_derive_key_prefix);
            hmac_derive_key_prefix[hmac_derive_key_prefix.length - 1] = Des3EType.KD_ENCRYPTION;
            ke = deriveKey(baseKey, hmac_derive_key_prefix);
            hmac_derive_key_prefix[hmac_derive_key_prefix.length - 1] = Des3EType.KD_INTEGRITY;
            ki = deriveKey(baseKey, hmac_derive_key_prefix);
            // Padding needed to reach a whole block. For 13 plaintext bytes, 13 % 8 is 5, giving
            // rem 3 and a buffer of 8+13+3 = 24 bytes. For 16 bytes rem stays 0, and empty
            // plaintext gives an 8-byte buffer.
            int rem = plaintext.length % Des3EType.BLOCK_SIZE;
            if (rem != 0) {
                rem = Des3EType.BLOCK_SIZE - rem;
            }
            // A new confounder from RandomBytes.generate on each call, so equal plaintexts under
            // the same key and IV produce different output.
            final byte[] confounder = RandomBytes.generate(Des3EType.BLOCK_SIZE);
            final byte[] plainData = new byte[confounder.length + plaintext.length + rem];
            System.arraycopy(confounder, 0, plainData, 0, confounder.length);
            System.arraycopy(plaintext, 0, plainData, confounder.length, plaintext.length);
            if (rem != 0) {
                Arrays.fill(plainData, confounder.length + plaintext.length, plainData.length, (byte)0);
            }
            final byte[] cipherText = des3encrypt(plainData, iv, ke, Cipher.ENCRYPT_MODE);
            // The HMAC is taken over the unenciphered padded buffer, so decrypt can only check it
            // after deciphering.
            final byte[] checksum = hmacSha1(plainData, ki);
            final byte[] c = new byte[cipherText.length + checksum.length];
            System.arraycopy(cipherText, 0, c, 0, cipherText.length);
            System.arraycopy(checksum, 0, c, cipherText.length, checksum.length);
            if (Krb5Debug.on(Debug.OPTS_CAT_MIC)) {
                final Krb5Debug krb5Debug = new Krb5Debug(Des3EType.messages[21] + Thread.currentThread().getName() + Des3EType.messages[23]);
                krb5Debug.out(Debug.OPTS_CAT_MIC, Des3EType.DES3 + Des3EType.messages[24]);
                krb5Debug.out(Debug.OPTS_CAT_MIC, c);
            }
            return c;
        } catch (KrbCryptoException kce) {
            throw kce;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            if (ke != null) {
                Arrays.fill(ke, (byte)0);
            }
            if (ki != null) {
                Arrays.fill(ki, (byte)0);
            }
        }
    }

    /**
     * Shared precondition check for the usage-taking encrypt and decrypt: data must be non-null,
     * the base key exactly 24 bytes, and the IV either null or exactly 8 bytes.
     */
    private void checkInputs(final byte[] data, final byte[] baseKey, final byte[] iv, final int usage) {
        if (data == null) {
            I18NException.throwIllegalArgumentException(Des3EType.messages[1]);
        }
        if (baseKey == null) {
            I18NException.throwIllegalArgumentException(Des3EType.messages[0]);
        }
        if (baseKey.length != Des3EType.KEY_SIZE) {
            I18NException.throwIllegalArgumentException(Des3EType.messages[2], new Integer[] { Des3EType.KEY_SIZE, baseKey.length });
        }
        if (iv != null && iv.length != Des3EType.BLOCK_SIZE) {
            I18NException.throwIllegalArgumentException(Des3EType.messages[3], new Integer[] { Des3EType.BLOCK_SIZE, iv.length });
        }
    }

    /**
     * Performs one encryption or decryption, chosen by mode, with a new Cipher on each call. A
     * null IV becomes ZERO_IV, and any failure from the provider is wrapped in KrbCryptoException.
     */
    public static final byte[] des3encrypt(final byte[] input, final byte[] iv, final byte[] key, final int mode) throws KrbCryptoException {
        try {
            final Cipher cipher = Cipher.getInstance(Des3EType.messages[31]);
            final SecretKeySpec k = new SecretKeySpec(key, Des3EType.messages[33]);
            byte[] ivtmp;
            if (iv == null) {
                ivtmp = Des3EType.ZERO_IV;
            }
            else {
                ivtmp = iv;
            }
            cipher.init(mode, k, new IvParameterSpec(ivtmp), new SecureRandom());
            final byte[] encryptedBytes = cipher.doFinal(input);
            if (Krb5Debug.on(Debug.OPTS_CAT_MIC)) {
                final Krb5Debug krb5Debug = new Krb5Debug(Des3EType.messages[34] + Thread.currentThread().getName() + Des3EType.messages[35]);
                krb5Debug.out(Debug.OPTS_CAT_MIC, Des3EType.DES3 + Des3EType.messages[32]);
                krb5Debug.out(Debug.OPTS_CAT_MIC, encryptedBytes);
            }
            return encryptedBytes;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Computes an HMAC of content with key using a new Mac on each call. A result that is not
     * exactly 20 bytes is rejected, because callers split and compare on that fixed size.
     */
    static final byte[] hmacSha1(final byte[] content, final byte[] key) throws KrbCryptoException {
        try {
            final Mac hmacsha1 = Mac.getInstance(Des3EType.messages[42]);
            final SecretKeySpec k = new SecretKeySpec(key, Des3EType.messages[46]);
            hmacsha1.init(k);
            hmacsha1.update(content);
            final byte[] t = hmacsha1.doFinal();
            if (t.length != Des3EType.SHA1_DIGEST_SIZE) {
                throw new KrbCryptoException(Des3EType.messages[43], new Integer[] { t.length, Des3EType.SHA1_DIGEST_SIZE });
            }
            if (Krb5Debug.on(Debug.OPTS_CAT_MIC)) {
                final Krb5Debug krb5Debug = new Krb5Debug(Des3EType.messages[47] + Thread.currentThread().getName() + Des3EType.messages[44]);
                krb5Debug.out(Debug.OPTS_CAT_MIC, Des3EType.DES3 + Des3EType.messages[45]);
                krb5Debug.out(Debug.OPTS_CAT_MIC, t);
            }
            return t;
        } catch (KrbCryptoException kse) {
            throw kse;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Writes the int big-endian into the first four bytes of out, which must hold at least four,
     * and leaves any later bytes alone. For example 11 becomes {0,0,0,11}, and 0x01020304 becomes
     * {1,2,3,4}.
     */
    static final void intToBytesMSBF(final int in, final byte[] out) {
        out[0] = (byte)(in >>> 24);
        out[1] = (byte)(in >>> 16);
        out[2] = (byte)(in >>> 8);
        out[3] = (byte)in;
    }

    /**
     * Same big-endian layout, returned in a new four-byte array.
     */
    private static final byte[] intToBytesMSBF(final int in) {
        final byte[] b = new byte[4];
        b[0] = (byte)(in >>> 24);
        b[1] = (byte)(in >>> 16);
        b[2] = (byte)(in >>> 8);
        b[3] = (byte)in;
        return b;
    }

    /**
     * Turns text into a base key: NFoldHelper folds the string to 21 bytes, makeKey spreads them
     * to 24, and deriveKey then derives the result from that raw key.
     */
    public static final byte[] stringToKey(final String str) throws KrbCryptoException {
        if (str == null) {
            I18NException.throwIllegalArgumentException(Des3EType.messages[18]);
        }
        final byte[] s = new NFoldHelper(str).fold(Des3EType.NFOLD_SIZE);
        final byte[] key = makeKey(s);
        return deriveKey(key, Des3EType.KERBEROS);
    }

    /**
     * A non-null salt is appended to the text before folding; a null salt uses the text alone.
     */
    public static final byte[] stringToKey(final String str, final String salt) throws KrbCryptoException {
        if (salt != null) {
            return stringToKey(str + salt);
        }
        return stringToKey(str);
    }

    /**
     * Encodes the text with one of two charsets from the table, chosen by
     * EncodingSupport.isAvailable. If encoding throws, it falls back to the platform default, then
     * derives from the bytes.
     */
    public static final byte[] deriveKey(final byte[] baseKey, final String constantText) throws KrbCryptoException {
        if (constantText == null) {
            I18NException.throwIllegalArgumentException(Des3EType.messages[37]);
        }
        byte[] constantBytes = null;
        try {
            if (EncodingSupport.isAvailable()) {
                constantBytes = constantText.getBytes(Des3EType.messages[38]);
            }
            else {
                constantBytes = constantText.getBytes(Des3EType.messages[39]);
            }
        } catch (Exception e) {
            constantBytes = constantText.getBytes();
        }
        return deriveKey(baseKey, constantBytes);
    }

    /**
     * The four big-endian bytes are not block-sized, so the byte-array overload folds them to 8
     * bytes.
     */
    public static final byte[] deriveKey(final byte[] baseKey, final int constant) throws KrbCryptoException {
        return deriveKey(baseKey, intToBytesMSBF(constant));
    }

    /**
     * Makes an 8-byte block from the constant, then repeatedly enciphers it with the base key and
     * a zero IV. Each output block is appended and fed back as the next input until 21 bytes are
     * collected, and makeKey expands those to a 24-byte key.
     */
    public static final byte[] deriveKey(final byte[] baseKey, final byte[] constant) throws KrbCryptoException {
        if (baseKey == null) {
            I18NException.throwIllegalArgumentException(Des3EType.messages[28]);
        }
        if (constant == null) {
            I18NException.throwIllegalArgumentException(Des3EType.messages[30]);
        }
        if (baseKey.length != Des3EType.KEY_SIZE) {
            I18NException.throwIllegalArgumentException(Des3EType.messages[29], new Integer[] { Des3EType.KEY_SIZE, baseKey.length });
        }
        byte[] nfolded;
        byte[] key = null;
        final byte[] derivedBits = new byte[Des3EType.NFOLD_SIZE];
        // A constant of exactly one block is used as is; any other length is n-folded to 8 bytes.
        if (constant.length == Des3EType.BLOCK_SIZE) {
            nfolded = new byte[Des3EType.BLOCK_SIZE];
            System.arraycopy(constant, 0, nfolded, 0, Des3EType.BLOCK_SIZE);
        }
        else {
            nfolded = new NFoldHelper(constant).fold(Des3EType.BLOCK_SIZE);
        }
        int derivedLength = 0;
        // With 21 bytes needed, it enciphers three times: the first two blocks fill bytes 0–15,
        // and the third supplies the last 5 bytes before the break.
        while (derivedLength < Des3EType.NFOLD_SIZE) {
            key = des3encrypt(nfolded, null, baseKey, Cipher.ENCRYPT_MODE);
            if (Des3EType.NFOLD_SIZE - derivedLength <= Des3EType.BLOCK_SIZE) {
                System.arraycopy(key, 0, derivedBits, derivedLength, Des3EType.NFOLD_SIZE - derivedLength);
                break;
            }
            System.arraycopy(key, 0, derivedBits, derivedLength, Des3EType.BLOCK_SIZE);
            System.arraycopy(key, 0, nfolded, 0, Des3EType.BLOCK_SIZE);
            derivedLength += Des3EType.BLOCK_SIZE;
        }
        // The loop always runs at least once, so key is non-null here and its last block can be
        // cleared.
        Arrays.fill(nfolded, (byte)0);
        Arrays.fill(key, (byte)0);
        key = makeKey(derivedBits);
        if (Krb5Debug.on(Debug.OPTS_CAT_MIC)) {
            final Krb5Debug krb5Debug = new Krb5Debug(Des3EType.messages[26] + Thread.currentThread().getName() + Des3EType.messages[25]);
            krb5Debug.out(Debug.OPTS_CAT_MIC, Des3EType.DES3 + Des3EType.messages[27]);
            krb5Debug.out(Debug.OPTS_CAT_MIC, key);
        }
        return key;
    }

    /**
     * Takes exactly 21 bytes and makes three 8-byte blocks of 7 bytes each. Bytes 7i to 7i+6 go to
     * slots 8i to 8i+6, and slot 8i+7 is built from their lowest bits.
     */
    private static final byte[] makeKey(final byte[] in) {
        if (in == null) {
            I18NException.throwIllegalArgumentException(Des3EType.messages[16]);
        }
        if (in.length != Des3EType.NFOLD_SIZE) {
            I18NException.throwIllegalArgumentException(Des3EType.messages[17], new Integer[] { in.length, Des3EType.NFOLD_SIZE });
        }
        final byte[] out = new byte[Des3EType.KEY_SIZE];
        for (int i = 0; i < 3; ++i) {
            System.arraycopy(in, i * 7, out, i * 8, 7);
            // Bit 0 of byte j moves to bit j+1 of the eighth byte. If all seven low bits are 1
            // this gives 0xFE, and if all are 0 it gives 0.
            out[i * 8 + 7] = (byte)((out[i * 8] & 0xFF & 0x1) << 1 | (out[i * 8 + 1] & 0xFF & 0x1) << 2 | (out[i * 8 + 2] & 0xFF & 0x1) << 3 | (out[i * 8 + 3] & 0xFF & 0x1) << 4 | (out[i * 8 + 4] & 0xFF & 0x1) << 5 | (out[i * 8 + 5] & 0xFF & 0x1) << 6 | (out[i * 8 + 6] & 0xFF & 0x1) << 7);
            // Each finished 8-byte block is passed to KeyParityAdjuster.adjust at its offset
            // before the next group is handled.
            KeyParityAdjuster.adjust(out, i * 8);
        }
        return out;
    }

    // Strings are stored XOR-masked and unmasked once at class load.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int mask;
            // The mask cycles through five values by position, so index 5 uses the same mask as
            // index 0. Applying the XOR twice gives back the input.
            switch (i % 5) {
                case 0:
                    mask = 8;
                    break;
                case 1:
                    mask = 108;
                    break;
                case 2:
                    mask = 113;
                    break;
                case 3:
                    mask = 112;
                    break;
                default:
                    mask = 4;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interned, so equal decoded texts share one String instance.
        return new String(chars).intern();
    }

    static {
        // Fills the table before the other statics are set; all of this runs once at class
        // initialisation, before any method can index into messages.
        messages = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
        };
        KERBEROS = new byte[0];
        // One block of zeros, matching BLOCK_SIZE, so IvParameterSpec gets a correctly sized IV.
        ZERO_IV = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
        Des3EType.DES3 = decode("");
    }
}
