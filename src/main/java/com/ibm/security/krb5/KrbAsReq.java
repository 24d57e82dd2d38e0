/*
 * Builds a Kerberos AS request. The constructor rejects disallowed KDC option bits, clears times
 * whose enabling bits are unset and fills in defaults for addresses, the server name and the end
 * time. If a key is given, it also adds an encrypted-timestamp pre-authentication entry, and it
 * then wraps everything in an ASReq. encode() and getAsReq() expose the result within the package.
 * The static block builds the message strings and the Krb5Debug logger used by the constructor.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.PAEncTSEnc;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.Nonce;

import java.io.IOException;

/**
 * This class encapsulates the KRB-AS-REQ ASN.1 message which is the request that initiating clients use to obtain
 * the initial ticket-granting tickets from the Kerberos Authentication server.
 */
public class KrbAsReq {

    private ASReq asReq;

    static Krb5Debug krb5Debug;

    public KrbAsReq(EncryptionKey key, KDCOptions options,
                    PrincipalName cName, PrincipalName sName,
                    KerberosTime from, KerberosTime till,
                    KerberosTime rtime, int[] eTypes,
                    HostAddresses addresses)
      throws KrbException, IOException {

        PAData[] pAData = null;

        // A null options becomes a new KDCOptions, so the bit checks below and the request body
        // always have an object.
        if (options == null) options = new KDCOptions(); // default

        // these options are not allowed in an AS request
        if (options.get(2) ||
                options.get(4) ||
                options.get(28) ||
                options.get(30) ||
                options.get(31)) {
            // Lists each rejected bit that is set, with its own message, before failing with error
            // 101.
            krb5Debug.out(Debug.OPTS_CAT_CONTEXT, decodedStrings[5] +
                    ((options.get(2)) ? decodedStrings[3] : "") +
                    ((options.get(4)) ? decodedStrings[4] : "") +
                    ((options.get(28)) ? decodedStrings[6] : "") +
                    ((options.get(30)) ? decodedStrings[8] : "") +
                    ((options.get(31)) ? decodedStrings[1] : ""));

            throw new KrbException(101);
        }
        // The from time is kept only when option bit 6 is set, and the renew time only when bit 8
        // is set. Otherwise the caller's values are dropped.
        if (!options.get(6)) {
            from = null;
        }
        if (!options.get(8)) {
            rtime = null;
        }

        // Pre-authentication data
        // only if a keyset is present.
        if (key != null) {
            krb5Debug.out(Debug.OPTS_CAT_CONTEXT, decodedStrings[7]);
            // The current timestamp is encoded, encrypted with the key under usage number 1 and
            // sent as the only PAData entry, with type 2. Without a key, pAData stays null.
            PAEncTSEnc paEncTSEnc = new PAEncTSEnc();
            byte[] pa_enc_timestamp = paEncTSEnc.asn1Encode();

            // encrypt pa_enc_timestamp
            EncryptedData ed =
                    new EncryptedData(key, pa_enc_timestamp, 1);
            // set pa-data
            pAData = new PAData[1];
            pAData[0] = new PAData(2, ed.asn1Encode());
        }

        // The realm is checked before the default server name is built, which reads it through
        // getRealmAsString.
        if (cName.getRealm() == null) {
            throw new RealmException(601, decodedStrings[0]);
        }

        // populate kdc request body
        krb5Debug.out(Debug.OPTS_CAT_CONTEXT, decodedStrings[2]);
        // Local addresses are added only when the caller gave none and the configuration enables
        // addresses. Otherwise addresses may stay null.
        if (addresses == null &&
                 Config.getInstance().useAddresses()) {
            addresses = HostAddresses.getLocalAddresses();
        }

        if (sName == null) {
            String realmName = cName.getRealmAsString();
            // The default server is the ticket-granting service of the client's realm, with that
            // realm passed as both arguments.
            sName = PrincipalName.tgsService(realmName, realmName);
        }

        if (till == null) {
            till = new KerberosTime(0L);
        }

        // Each request gets a fresh nonce. The enc_auth_data and additional-tickets fields are not
        // used.
        KDCReqBody kdcReqBody = new KDCReqBody(
                options, cName, sName, from, till, rtime,
                Nonce.generate(), // nonce
                eTypes, addresses,
                null, // enc_auth_data
                null); // additional-tickets

        // create an AS REQ
        asReq = new ASReq(pAData, kdcReqBody);
    }

    byte[] encode() throws IOException, Asn1Exception {
        return asReq.asn1Encode();
    }

    ASReq getAsReq() { return asReq; }


    /*
     * Scrambled message strings, decoded when the class is loaded.
     */
    private static final String[] decodedStrings;

    static {
        // Entries are referenced by position. Indexes 0 to 8 serve the constructor's messages, and
        // 9 and 10 serve the debug label.
        decodedStrings = new String[] {
                unscramble(""), unscramble(""), unscramble(""), unscramble(""),
                unscramble(""), unscramble(""), unscramble(""), unscramble(""),
                unscramble(""), unscramble(""), unscramble("")
        };
        // The thread name is captured at class initialisation, so the label names the thread that
        // loaded the class, not later callers.
        krb5Debug = new Krb5Debug(decodedStrings[10] +
                Thread.currentThread().getName() + decodedStrings[9]);
    }

    /**
     * Each char is XORed with a key that cycles on index mod 5 through 106, 127, 71, 58, 39. For
     * example, index 3 uses 58. The result is interned.
     */
    private static String unscramble(String s) {
        char[] chars = s.toCharArray();
        for (int ctr = 0; ctr < chars.length; ctr++) {
            int j;
            switch (ctr % 5) {
                case 0:
                    j = 106;
                    break;

                case 1:
                    j = 127;
                    break;

                case 2:
                    j = 71;
                    break;

                case 3:
                    j = 58;
                    break;

                default:
                    j = 39;
                    break;
            }
            chars[ctr] ^= j;
        }
        return (new String(chars)).intern();
    }
}
