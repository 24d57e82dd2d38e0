/*
 * The constructor parses the KDC's reply and keeps the padata, client realm and name, ticket and
 * encrypted part; getCreds stays null until one of the decrypt methods has run. The client key
 * comes either from the password, salted as the reply's padata says, or from a keytab. decrypt
 * then reads the EncASRepPart, checks its nonce against the request and builds the Credentials.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.ccache.CacheCredentials;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

import javax.security.auth.kerberos.KeyTab;

/**
 * The KDC's reply to an AS-REQ: an AS-REP ([APPLICATION 11]), whose enc-part
 * the client decrypts with its own key, or a KRB-ERROR ([APPLICATION 30]),
 * which is thrown as a KrbException carrying it.
 */
public class KrbAsRep {

    /**
     * Full identifier octets of the constructed application tags, compared whole with the reply's
     * outer tag.
     */
    private static final byte AS_REP = DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 11);
    private static final byte KRB_ERROR = DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 30);
    /**
     * Key usage 3 is the number RFC 4120 gives the AS-REP encrypted part; decryption must use the
     * same usage the KDC encrypted with.
     */
    private static final int KU_AS_REP_ENC_PART = 3;

    private PAData[] pAData;
    private String crealm;
    private PrincipalName cname;
    private Ticket ticket;
    private EncryptedData encPart;
    private Credentials creds;

    KrbAsRep(byte[] reply) throws KrbException, IOException {
        DerValue message = new DerInputStream(reply).getDerValue();
        // An error reply is checked first and thrown with its own error code; any tag other than
        // AS-REP is thrown as an ASN.1 error.
        if (message.getTag() == KRB_ERROR) {
            KRBError error = new KRBError(message);
            throw new KrbException(error.getErrorCode(), error);
        }
        if (message.getTag() != AS_REP) {
            throw new Asn1Exception(906);
        }
        // DER keeps fields in tag order, so crealm (3) is set before cname (4) reads it. pvno and
        // msg-type (0, 1) fall to the default branch without being checked.
        for (DerValue field : message.getData().getSequence(7)) {
            DerInputStream data = field.getData();
            switch (field.getTag() & 0x1f) {
            case 2:
                pAData = PAData.parseSequence(data);
                break;
            case 3:
                crealm = data.getGeneralString();
                break;
            case 4:
                cname = new PrincipalName(data, crealm);
                break;
            case 5:
                ticket = new Ticket(data);
                break;
            case 6:
                encPart = new EncryptedData(data);
                break;
            default:
                break;
            }
        }
    }

    void decryptUsingPassword(char[] password, KrbAsReq req, PrincipalName client) throws KrbException, IOException {
        int eType = encPart.getEType();
        // The etype of the enc-part picks both the string-to-key function and which salt entry is
        // taken from the padata.
        decrypt(EncryptionKey.acquireSecretKey(client, password, eType, PAData.getSaltAndParams(eType, pAData)), req);
    }

    void decryptUsingKeyTab(KeyTab keyTab, KrbAsReq req, PrincipalName client) throws KrbException, IOException {
        // Every keytab key for the client is zeroed in the finally block, whether or not
        // decryption succeeds; a keytab with no key of the reply's etype throws.
        EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(keyTab, client);
        try {
            EncryptionKey key = EncryptionKey.findKey(encPart.getEType(), keys);
            if (key == null) {
                throw new KrbException(45);
            }
            decrypt(key, req);
        } finally {
            for (EncryptionKey key : keys) {
                key.destroy();
            }
        }
    }

    // Decrypts the EncASRepPart ([APPLICATION 25]) and checks its nonce against the request's.
    private void decrypt(EncryptionKey key, KrbAsReq req) throws KrbException, IOException {
        byte[] plain = encPart.decrypt(key, KU_AS_REP_ENC_PART);
        EncryptionKey sessionKey = null;
        int nonce = 0;
        // Flags start out false, so bits the KDC omits stay false.
        boolean[] flags = new boolean[32];
        KerberosTime authTime = null, startTime = null, endTime = null, renewTill = null;
        String srealm = null;
        PrincipalName sname = null;
        // The plaintext is one tagged value wrapping the sequence, and getData steps inside it. As
        // in the outer reply, srealm (9) arrives before sname (10) reads it.
        for (DerValue field : new DerInputStream(plain).getDerValue().getData().getSequence(12)) {
            DerInputStream data = field.getData();
            switch (field.getTag() & 0x1f) {
            case 0:
                sessionKey = new EncryptionKey(data);
                break;
            case 2:
                nonce = data.getInteger();
                break;
            case 4:
                byte[] bits = data.getBitString();
                // Flag i is bit i%8, counted from the top, of octet i/8. A short bit string fills
                // only as many flags as it has octets, e.g. 2 octets set flags 0 to 15.
                for (int i = 0; i < flags.length && i / 8 < bits.length; i++) {
                    flags[i] = (bits[i / 8] & (0x80 >>> (i % 8))) != 0;
                }
                break;
            case 5:
                authTime = new KerberosTime(data);
                break;
            case 6:
                startTime = new KerberosTime(data);
                break;
            case 7:
                endTime = new KerberosTime(data);
                break;
            case 8:
                renewTill = new KerberosTime(data);
                break;
            case 9:
                srealm = data.getGeneralString();
                break;
            case 10:
                sname = new PrincipalName(data, srealm);
                break;
            default:
                break;
            }
        }
        // A nonce that differs from the request's is rejected before any credentials are stored; a
        // missing nonce field counts as 0.
        if (nonce != req.getAsReq().getReqBody().getNonce()) {
            throw new KrbApErrException(41);
        }
        // The ticket and client name come from the outer reply; everything else comes from the
        // decrypted part.
        creds = new Credentials(ticket, cname, sname, sessionKey, flags, authTime, startTime, endTime, renewTill);
    }

    PAData[] getPA() {
        return pAData;
    }

    Credentials getCreds() {
        return creds;
    }

    CacheCredentials getCCreds() {
        // Builds a new cache entry from creds on each call, so it needs a decrypt to have run
        // first.
        return new CacheCredentials(creds);
    }
}
