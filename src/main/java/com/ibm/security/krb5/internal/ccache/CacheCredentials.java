/*
 * Copies a Credentials object's principals, session key and times into final fields. It packs the
 * boolean ticket flags into one int and stores the ticket's DER encoding. Each getter returns the
 * stored value, and only the ticket is copied on the way out.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;

/**
 * Credentials in the form a credential cache holds them: the principals,
 * the key, the times, the ticket flags as a number (flag 0 in the highest
 * bit) and the ticket as encoded.
 */
public class CacheCredentials {

    private final PrincipalName cname;
    private final PrincipalName sname;
    private final EncryptionKey key;
    private final KerberosTime authtime;
    private final KerberosTime starttime;
    private final KerberosTime endtime;
    private final KerberosTime renewTill;
    private final int flags;
    private final byte[] ticket;

    public CacheCredentials(Credentials creds) {
        cname = creds.getClient();
        sname = creds.getServer();
        key = creds.getSessionKey();
        authtime = creds.getAuthTime();
        starttime = creds.getStartTime();
        endtime = creds.getEndTime();
        renewTill = creds.getRenewTill();
        int bits = 0;
        for (boolean flag : creds.getFlags()) {
            // Each flag is shifted in at the bottom, so with n flags, flag 0 ends up in bit n-1.
            // With 32 flags it lands in bit 31; true, false, true gives 5. Any flags beyond 32
            // push the earliest ones out of the int.
            bits = bits << 1 | (flag ? 1 : 0);
        }
        flags = bits;
        ticket = creds.getTicket().asn1Encode();
    }

    public PrincipalName getClient() {
        return cname;
    }

    public PrincipalName getServer() {
        return sname;
    }

    public EncryptionKey getKey() {
        return key;
    }

    public KerberosTime getAuthTime() {
        return authtime;
    }

    public KerberosTime getStartTime() {
        return starttime;
    }

    public KerberosTime getEndTime() {
        return endtime;
    }

    public KerberosTime getRenewTill() {
        return renewTill;
    }

    public int getFlags() {
        return flags;
    }

    public byte[] getTicket() {
        // A copy keeps the cached encoding safe from changes by callers.
        return ticket.clone();
    }
}
