/*
 * Round-trips the SPNEGO target token through DER. It checks the exact bytes for all four fields,
 * how the MS interop system property changes where the response token is written and whether the
 * MIC is read, and that malformed input is rejected with IOException.
 */
package com.ibm.security.jgss.mech.spnego;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.HexFormat;

import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

class TargNegTokenTest {

    /**
     * The Kerberos V5 mechanism OID, encoded below as 06 09 2a864886f712010202.
     */
    private static final String KRB5_OID = "1.2.840.113554.1.2.2";

    @Test
    void encodesAllFieldsAsDerAndDecodesThemBack() throws Exception {
        TargNegToken token = new TargNegToken(TargNegToken.ACCEPT_COMPLETED, new Oid(KRB5_OID),
                new byte[] { 1, 2 }, new byte[] { 3 });
        byte[] encoded = token.encode();
        // 301d is a SEQUENCE of 29 bytes: [0] ENUMERATED 0 for ACCEPT_COMPLETED (5 bytes), [1] the
        // OID (13), [2] OCTET STRING 01 02 (6), [3] OCTET STRING 03 (5).
        assertEquals("301d" + "a0030a0100" + "a10b06092a864886f712010202" + "a2040402" + "0102"
                + "a303040103", HexFormat.of().formatHex(encoded));

        TargNegToken decoded = new TargNegToken(new DerInputStream(encoded));
        assertEquals(TargNegToken.ACCEPT_COMPLETED, decoded.getNegResult());
        assertEquals(new Oid(KRB5_OID), decoded.getSupportedMech());
        assertArrayEquals(new byte[] { 1, 2 }, decoded.getResponseToken());
        assertArrayEquals(new byte[] { 3 }, decoded.getMechListMIC());
        assertTrue(decoded.toString().contains("0000: 01 02 "), decoded.toString());
    }

    @Test
    void msInteropSendsTheResponseTokenAsMicAndSkipsTheMic() throws Exception {
        byte[] encoded;
        // With the property on, decoding these bytes yields no MIC. Once it is cleared, the same
        // bytes decode with the response token as the MIC, so the encoder wrote the token into the
        // MIC field.
        System.setProperty(GSSUtil.MS_INTEROP_PROPERTY, "true");
        try {
            encoded = new TargNegToken(TargNegToken.ACCEPT_INCOMPLETE, null, new byte[] { 7 }, null).encode();
            assertNull(new TargNegToken(new DerInputStream(encoded)).getMechListMIC());
        } finally {
            // Cleared in finally so other tests in this JVM never see the interop setting.
            System.clearProperty(GSSUtil.MS_INTEROP_PROPERTY);
        }
        assertArrayEquals(new byte[] { 7 }, new TargNegToken(new DerInputStream(encoded)).getMechListMIC());
    }

    @Test
    void aFieldTaggedPastThreeIsAnIOException() {
        // A single context tag [4] wrapping an octet string. Only tags 0 to 3 are fields, so the
        // decoder refuses it.
        byte[] encoded = new DerOutputStream().putSequence(new DerValue[] {
            new DerValue(DerValue.createTag((byte) 0x80, true, (byte) 4),
                    new DerOutputStream().putOctetString(new byte[] { 1 }).toByteArray())
        }).toByteArray();
        assertThrows(IOException.class, () -> new TargNegToken(new DerInputStream(encoded)));
        // A SEQUENCE that claims 5 bytes but has only one following is also an IOException.
        assertThrows(IOException.class, () -> new TargNegToken(new DerInputStream(new byte[] { 0x30, 0x05, 0x0a })));
    }
}
