/*
 * Runs the AS exchange against a TestKdc that requires pre-authentication. It checks the KDC's
 * error for an unknown client, that alice gets as far as the DES3 cipher with a password, with a
 * keytab or through getKeys, and which builder calls are refused as out of order.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import javax.security.auth.kerberos.KeyTab;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The AS exchange with a KDC that asks for pre-authentication. */
class KrbAsReqBuilderTest {

    @BeforeAll
    static void startKdc() throws Exception {
        TestKdc.start(true);
    }

    @AfterAll
    static void stopKdc() throws Exception {
        TestKdc.kdc.stop();
    }

    @Test
    void anUnknownClientIsTheKdcsError() {
        KrbException e = assertThrows(KrbException.class,
                () -> new KrbAsReqBuilder(new PrincipalName("bob"), "secret".toCharArray()).action());
        // The KDC's error comes back with its code: 6, whose bundled message is the text below,
        // and the error message itself is kept.
        assertEquals(6, e.returnCode());
        assertNotNull(e.getError());
        assertEquals("Client not found in Kerberos database", e.getMessage());
    }

    @Test
    void aKnownClientPreauthenticatesUpToTheMaskedCipher() throws Exception {
        // error 25 with PA-ETYPE-INFO2, then the DES3 key for PA-ENC-TIMESTAMP, whose names are masked
        assertThrows(KrbCryptoException.class,
                () -> new KrbAsReqBuilder(new PrincipalName("alice"), "secret".toCharArray()).action());
        assertThrows(KrbCryptoException.class,
                () -> new KrbAsReqBuilder(new PrincipalName("alice"), KeyTab.getInstance(TestKdc.keyTab)).action());
        // getKeys(false) on a password builder derives the key locally and stops at the same
        // cipher step.
        assertThrows(KrbCryptoException.class,
                () -> new KrbAsReqBuilder(new PrincipalName("alice"), "secret".toCharArray()).getKeys(false));
    }

    @Test
    void callsOutOfOrderAreIllegalState() throws Exception {
        KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName("bob"), "secret".toCharArray());
        // No credentials exist before action has run.
        assertThrows(IllegalStateException.class, builder::getCreds);
        // The first action reaches the KDC and fails for bob. After that, setTarget and a second
        // action are both refused, so a builder allows a single exchange.
        assertThrows(KrbException.class, builder::action);
        assertThrows(IllegalStateException.class, () -> builder.setTarget(new PrincipalName("krbtgt/EXAMPLE.COM")));
        assertThrows(IllegalStateException.class, builder::action);
        builder.destroy();
        // After destroy, the credentials cannot be read.
        assertThrows(IllegalStateException.class, builder::getCCreds);
        // getKeys is refused on a builder made from a keytab, even before any action.
        assertThrows(IllegalStateException.class,
                () -> new KrbAsReqBuilder(new PrincipalName("alice"), KeyTab.getInstance(TestKdc.keyTab)).getKeys(false));
    }
}
