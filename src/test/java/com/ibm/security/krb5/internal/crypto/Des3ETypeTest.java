/*
 * Exercises the DES3 encryption type directly. It checks argument validation, that calls without a
 * key usage are unsupported, that real cipher calls and string-to-key end in KrbCryptoException,
 * and the n-fold helper against known vectors.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class Des3ETypeTest {

    private final Des3EType des3 = new Des3EType();
    private final byte[] key = new byte[24];

    @Test
    void inputsAreChecked() {
        assertThrows(IllegalArgumentException.class, () -> des3.encrypt(null, key, 1));
        // Keys must be 24 bytes; a 16-byte key is rejected, and so is a 16-byte IV in the next
        // call.
        assertThrows(IllegalArgumentException.class, () -> des3.encrypt(new byte[8], new byte[16], 1));
        assertThrows(IllegalArgumentException.class, () -> des3.encrypt(new byte[8], key, new byte[16], 1));
        // A 19-byte ciphertext is rejected before any cipher is used.
        assertThrows(IllegalArgumentException.class, () -> des3.decrypt(new byte[19], key, 3));
        assertThrows(IllegalArgumentException.class, () -> Des3EType.deriveKey(new byte[8], 1));
    }

    @Test
    void callsWithoutAKeyUsageAreUnsupported() {
        assertThrows(UnsupportedOperationException.class, () -> des3.encrypt(new byte[8], key));
        assertThrows(UnsupportedOperationException.class, () -> des3.encrypt(new byte[8], key, new byte[8]));
        assertThrows(UnsupportedOperationException.class, () -> des3.decrypt(new byte[28], key));
        assertThrows(UnsupportedOperationException.class, () -> des3.decrypt(new byte[28], key, new byte[8]));
    }

    @Test
    void theCipherCallsEndInKrbCryptoExceptionWhileItsNamesAreMasked() {
        assertThrows(KrbCryptoException.class, () -> des3.encrypt(new byte[8], key, 1));
        assertThrows(KrbCryptoException.class, () -> des3.decrypt(new byte[28], key, 3));
        // The salt is the realm followed by the principal name.
        assertThrows(KrbCryptoException.class, () -> Des3EType.stringToKey("password", "EXAMPLE.COMalice"));
    }

    @Test
    void nFoldGivesTheVectorsOfRfc3961() {
        // fold takes a length in bytes: "012345" folds to 8 bytes, "password" to 7, "kerberos" to
        // 21.
        assertEquals("be072631276b1955", hex(new NFoldHelper("012345").fold(8)));
        assertEquals("78a07b6caf85fa", hex(new NFoldHelper("password").fold(7)));
        assertEquals("8372c236344e5f1550cd0747e15d62ca7a5a3bcea4", hex(new NFoldHelper("kerberos").fold(21)));
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
