/*
 * Runs the AS exchange against a shared TestKdc started without pre-authentication, once with
 * alice's password and once with her keytab. Both reach the DES3 cipher step and end in
 * KrbCryptoException.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import javax.security.auth.kerberos.KeyTab;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The AS exchange with a KDC that answers without pre-authentication. */
class KrbAsRepTest {

    /**
     * One KDC serves the whole class. TestKdc keeps it in static fields, so start and stop pair up
     * per class.
     */
    @BeforeAll
    static void startKdc() throws Exception {
        TestKdc.start(false);
    }

    @AfterAll
    static void stopKdc() throws Exception {
        TestKdc.kdc.stop();
    }

    @Test
    void theAsRepIsParsedAndDecryptedUpToTheMaskedCipher() {
        // the AS-REP parses; its key (password) or its decryption (keytab) needs the masked DES3 names
        assertThrows(KrbCryptoException.class,
                () -> new KrbAsReqBuilder(new PrincipalName("alice"), "secret".toCharArray()).action());
        assertThrows(KrbCryptoException.class,
                () -> new KrbAsReqBuilder(new PrincipalName("alice"), KeyTab.getInstance(TestKdc.keyTab)).action());
    }
}
