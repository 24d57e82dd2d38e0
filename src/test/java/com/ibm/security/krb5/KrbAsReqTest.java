/*
 * Builds AS-REQ messages without a KDC and takes the DER apart field by field. It checks which KDC
 * options and clients are refused, and which body fields are present or left out by default. A
 * temporary krb5.conf, with no default realm and with addresses on, is set once for the class.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KrbAsReqTest {

    @BeforeAll
    static void krb5Conf() throws Exception {
        // no default_realm; addresses asked for
        File conf = File.createTempFile("krb5", ".conf");
        conf.deleteOnExit();
        Files.writeString(conf.toPath(), "[libdefaults]\n noaddresses = false\n");
        // Points the Kerberos library at the temporary file.
        System.setProperty("java.security.krb5.conf", conf.getPath());
    }

    @Test
    void refusesOptionsNotAllowedAndClientsWithoutRealm() {
        KDCOptions forwarded = new KDCOptions();
        // Bit 2 is the FORWARDED flag, which an AS request may not carry. The constructor rejects
        // it with return code 101.
        forwarded.set(2, true);
        KrbException e = assertThrows(KrbException.class, () -> new KrbAsReq(null, forwarded,
                new PrincipalName("alice@EXAMPLE.COM"), null, null, null, null, new int[] { 16 }, null));
        assertEquals(101, e.returnCode());

        // A client with no realm, and no default_realm to fall back on, fails with RealmException
        // code 601.
        RealmException r = assertThrows(RealmException.class, () -> new KrbAsReq(null, null,
                new PrincipalName("alice"), null, null, null, null, new int[] { 16 }, null));
        assertEquals(601, r.returnCode());

        // When a key is given, building the request reaches the DES3 cipher (etype 16) and throws
        // KrbCryptoException.
        EncryptionKey key = new EncryptionKey(new byte[24], 16, null);
        assertThrows(KrbCryptoException.class, () -> new KrbAsReq(key, null,
                new PrincipalName("alice@EXAMPLE.COM"), null, null, null, null, new int[] { 16 }, null));
    }

    @Test
    void encodesAnAsReqWithItsDefaults() throws Exception {
        KerberosTime now = new KerberosTime(System.currentTimeMillis());
        // now is passed for both from and rtime, but the body leaves both out because neither
        // POSTDATED nor RENEWABLE is set.
        KrbAsReq req = new KrbAsReq(null, null, new PrincipalName("alice@EXAMPLE.COM"), null,
                now, null, now, new int[] { 16 }, null);

        DerValue message = new DerInputStream(req.encode()).getDerValue();
        // 0x6a is the constructed APPLICATION 10 tag, an AS-REQ.
        assertEquals(0x6a, message.getTag() & 0xff);
        Map<Integer, DerInputStream> fields = fields(message.getData());
        // pvno 5 and msg-type 10. Field 3, padata, is absent because no key was given.
        assertEquals(5, fields.get(1).getInteger());
        assertEquals(10, fields.get(2).getInteger());
        assertFalse(fields.containsKey(3));

        Map<Integer, DerInputStream> body = fields(fields.get(4));
        assertEquals("alice@EXAMPLE.COM", new PrincipalName(body.get(1), "EXAMPLE.COM").toString());
        assertEquals("EXAMPLE.COM", body.get(2).getGeneralString());
        // With no server given, the service defaults to krbtgt for the client's realm.
        assertEquals("krbtgt/EXAMPLE.COM@EXAMPLE.COM", new PrincipalName(body.get(3), "EXAMPLE.COM").toString());
        assertFalse(body.containsKey(4), "from without POSTDATED");
        // till was left null and is encoded as the zero time.
        assertEquals("19700101000000Z", body.get(5).getGeneralizedTime());
        assertFalse(body.containsKey(6), "rtime without RENEWABLE");
        int nonce = body.get(7).getInteger();
        assertEquals(req.getAsReq().getReqBody().getNonce(), nonce);
        assertTrue(nonce >= 0);
        DerValue[] eTypes = body.get(8).getSequence(1);
        assertEquals(1, eTypes.length);
        // The etype list holds one INTEGER: tag 02, length 01, value 16.
        assertArrayEquals(new byte[] { 2, 1, 16 }, eTypes[0].toByteArray());
        assertTrue(body.containsKey(9), "addresses, as krb5.conf asks");
    }

    private static Map<Integer, DerInputStream> fields(DerInputStream sequence) throws Exception {
        Map<Integer, DerInputStream> fields = new HashMap<>();
        for (DerValue field : sequence.getSequence(12)) {
            // Each field is a context tag [n]. The low five bits of the tag give n, and the map
            // holds that field's contents.
            fields.put(field.getTag() & 0x1f, field.getData());
        }
        return fields;
    }
}
