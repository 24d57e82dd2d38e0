package com.ibm.security.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.ccache.CacheCredentials;
import com.ibm.security.krb5.internal.crypto.KerberosEType;

import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.kerberos.KeyTab;

/**
 * This class builds a KrbAsReq (Kerberos Version 5 Authentication Service
 * Request) message. To use this class, follow these steps:
 *
 * <ol>
 * <li>create an instance, by calling the constructor, supplying the client
 *     principal name and either a password or keytab</li>
 * <li>optionally call {@link #setOptions}, {@link #setTarget} and
 *     {@link #setAddresses} to set any fields that won't be set by the builder</li>
 * <li>call {@link #action()} to generate and process a KRB_AS_REQ message</li>
 * </ol>
 *
 * If successful, the resulting ticket can be obtained from the response.
 *
 * This class is not designed to be thread-safe.
 */
public class KrbAsReqBuilder {
    private static Krb5Debug debug;
    private KDCOptions options;
    private PrincipalName clientName;   // set at construction
    private PrincipalName serverName;
    private KerberosTime startTime;
    private KerberosTime endTime;
    private KerberosTime renewTill;
    private HostAddresses addresses;
    private final char[] password;      // either this or keyTab
    private final KeyTab keyTab;

    /**
     * Preauthentication data received from the KDC, if any.
     */
    private PAData[] preAuthData;

    int[] eTypes;

    /*
     * The following fields are produced, as they are constructed.
     */
    private KrbAsReq request;
    private KrbAsRep response;

    private BuilderState state;

    enum BuilderState { INIT, REQ_OK, DESTROYED }

    private static final String[] strings;

    private void setClient(PrincipalName p) throws KrbException {
        clientName = p;
        state = BuilderState.INIT;
    }

    /**
     * The basic constructor, supplying the client name and keytab.
     * @param p a KerberosPrincipal.
     * @param keyTab the keytab containing secret key
     */
    public KrbAsReqBuilder(PrincipalName p, KeyTab keyTab) throws KrbException {
        setClient(p);
        this.keyTab = keyTab;
        this.password = null;
    }

    /**
     * The basic constructor, supplying the client name and password.
     * @param p a KerberosPrincipal.
     * @param password the password used to generate the encryption key.
     */
    public KrbAsReqBuilder(PrincipalName p, char[] password) throws KrbException {
        setClient(p);
        this.password = password.clone();
        this.keyTab = null;
    }

    /**
     * Get the client's secret key(s).
     *
     * @param savePasswdSalt true if called after {@link #action()},
     *     false if called before it
     * @return the secret key
     */
    public EncryptionKey[] getKeys(boolean savePasswdSalt) throws KrbException {
        checkState(savePasswdSalt ? BuilderState.REQ_OK : BuilderState.INIT, strings[6]);

        if (password != null) {
            EncryptionKey[] result;
            int[] eTypes = KerberosEType.getDefaults(strings[5]);
            try {
                result = new EncryptionKey[eTypes.length];
                String salt = null;

                for (int i = 0; i < eTypes.length; i++) {
                    PAData.SaltAndParams sp =
                            PAData.getSaltAndParams(eTypes[i], preAuthData);
                    if (sp == null) {
                        continue;
                    }
                    // The salt of etype 23 (arcfour-hmac) is not taken over
                    if (eTypes[i] != 23 && sp.salt != null) {
                        salt = sp.salt;
                    }
                    result[i] = EncryptionKey.acquireSecretKey(clientName, password, eTypes[i], sp);
                }
                if (salt == null) {
                    salt = clientName.getSalt();
                }

                // This is not totally good. For enctypes without related
                // params in PA-DATA, we use the string2Key here since
                // we've learned the salt from other enctypes.
                for (int i=0; i<eTypes.length; i++) {
                    if (result[i] == null) {
                        result[i] = EncryptionKey.acquireSecretKey(password, salt, eTypes[i], null);
                    }
                }
            } catch (IOException ioe) {
                KrbException ke = new KrbException(909);
                ke.initCause(ioe);
                throw ke;
            }
            return result;
        }

        I18NException.throwIllegalStateException(strings[4]);
        return null;
    }


    /**
     * KDC options. Left empty by default.
     */
    public void setOptions(KDCOptions options) {
        checkState(BuilderState.INIT, strings[7]);
        this.options = options;
    }

    /**
     * Target principal name. Left empty by default.
     */
    public void setTarget(PrincipalName target) {
        checkState(BuilderState.INIT, strings[1]);
        serverName = target;
    }

    /**
     * Host addresses. Left empty by default.
     */
    public void setAddresses(HostAddresses addresses) {
        checkState(BuilderState.INIT, strings[3]);
        this.addresses = addresses;
    }

    private KrbAsReq buildRequest(EncryptionKey key) throws KrbException, IOException {
        int[] eTypes;

        if (password != null) {
            eTypes = KerberosEType.getDefaults(strings[10]);
        } else {
            // The keytab keys are only needed to choose the enctypes
            EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(keyTab, clientName);
            eTypes = KerberosEType.getDefaultsForKeys(strings[9], keys);
            for (EncryptionKey ekey : keys) {
                ekey.destroy();
            }
        }
        return new KrbAsReq(key, options, clientName, serverName, startTime, endTime,
                renewTill, eTypes, addresses);
    }

    /**
     * Processes the KrbAsRep in response, after the request was sent out.
     */
    private KrbAsReqBuilder processResponse() throws KrbException, Asn1Exception, IOException
    {
        if (keyTab != null) {
            response.decryptUsingKeyTab(keyTab, request, clientName);
        } else {
            response.decryptUsingPassword(password, request, clientName);
        }

        if (response.getPA() == null) {
            return this;
        }
        if (preAuthData != null && preAuthData.length != 0) {
            // Append the new preauth data to what we already have.
            int newLen = response.getPA().length, curLen;
            if (newLen > 0) {
                curLen = preAuthData.length;
                preAuthData = Arrays.copyOf(preAuthData, preAuthData.length + newLen);
                System.arraycopy(response.getPA(), 0, preAuthData, curLen, newLen);
            }
        } else {
            preAuthData = this.response.getPA();
        }
        return this;
    }

    /**
     * Sends the request and waits for a response, in which case KrbAsRep
     * is generated to represent the RESPONSE. If the KDC asks for
     * preauthentication, the request is resent once with a key.
     * @exception IOException if there's an IO problem
     */
    private KrbAsReqBuilder sendRequest() throws KrbException, IOException {
        boolean retry = false;
        KdcComm comm = new KdcComm(clientName.getRealmAsString());
        EncryptionKey key = null;

        // Loop if we need to resend request with preauth data.
        while (true) {
            try {
                request = buildRequest(key);
                byte[] ibuf = request.encode();
                byte[] obuf = comm.send(ibuf);
                response = new KrbAsRep(obuf);
                return this;
            } catch (KrbException ke) {
                // 24: KDC_ERR_PREAUTH_FAILED, 25: KDC_ERR_PREAUTH_REQUIRED
                if (!retry &&
                        (ke.returnCode() == 24 ||
                        ke.returnCode() == 25)) {
                    debug.out(Debug.OPTS_CAT_CONTEXT, strings[11]);
                    retry = true;
                    KRBError err = ke.getError();
                    int paEType =
                            PAData.getPreferredEType(err.getPA(), KerberosEType.getDefaults(strings[12])[0]);
                    if (password == null) {
                        EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(keyTab, clientName);
                        key = EncryptionKey.findKey(paEType, keys);
                        if (key != null) {
                            key = (EncryptionKey)key.clone();
                        }
                        for (EncryptionKey ekey : keys) {
                            ekey.destroy();
                        }
                    } else {
                        key = EncryptionKey.acquireSecretKey(clientName, password, paEType,
                                PAData.getSaltAndParams(paEType, err.getPA()));
                    }
                    preAuthData = err.getPA(); // preAuth prepared for retry (but only once)
                    // fall thru to retry
                } else {
                    throw ke;
                }
            } // KrbException
        }
    }

    /**
     * Generate and process a KRB_AS_REQ message: builds the request,
     * sends it to the KDC, waits for a response and processes it.
     *
     * @exception KrbException on Kerberos errors
     * @exception IOException if there is an IO problem.
     */
    public KrbAsReqBuilder action() throws KrbException, Asn1Exception, IOException {
        checkState(BuilderState.INIT, strings[8]);
        state = BuilderState.REQ_OK;

        return sendRequest()
                .processResponse();
    }

    /**
     * Get the response as a credential. Called after action()
     */
    public Credentials getCreds() throws Exception {
        checkState(BuilderState.REQ_OK, strings[2]);
        return response.getCreds();
    }

    /**
     * Get the response as a cached credential. Called after action()
     */
    public CacheCredentials getCCreds() {
        checkState(BuilderState.REQ_OK, strings[13]);
        return response.getCCreds();
    }

    /**
     * Marks this builder as destroyed.
     */
    public void destroy() {
        state = BuilderState.DESTROYED;
    }

    private void checkState(BuilderState expectedState, String errMsg) {
        if (state != expectedState) {
            I18NException.throwIllegalStateException(errMsg, new String[] {
                    expectedState + strings[0]
            });
        }
    }

    // The class's texts are stored masked and unmasked at class load.
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
        debug = new Krb5Debug(strings[14] + Thread.currentThread().getName() + strings[15]);
    }

    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 77;
                    break;
                case 1:
                    mask = 106;
                    break;
                case 2:
                    mask = 16;
                    break;
                case 3:
                    mask = 17;
                    break;
                default:
                    mask = 109;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
