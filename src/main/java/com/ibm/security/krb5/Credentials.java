/*
 * Holds one ticket together with the client's view of it, set once through the constructor;
 * KrbAsRep builds it after decrypting a reply. The fields are final, but getFlags hands out the
 * stored array itself, so writes through it change this object.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;

/**
 * A ticket with what the KDC told the client of it: the client and server,
 * the session key, the ticket flags and the times.
 */
public class Credentials {

    private final Ticket ticket;
    private final PrincipalName client;
    private final PrincipalName server;
    private final EncryptionKey sessionKey;
    /**
     * Ticket flags indexed by bit number, bit 0 first; KrbAsRep fills a 32-element array, and bits
     * the KDC omitted are false.
     */
    private final boolean[] flags;
    private final KerberosTime authTime;
    private final KerberosTime startTime;
    private final KerberosTime endTime;
    private final KerberosTime renewTill;

    public Credentials(Ticket ticket, PrincipalName client, PrincipalName server, EncryptionKey sessionKey,
                       boolean[] flags, KerberosTime authTime, KerberosTime startTime,
                       KerberosTime endTime, KerberosTime renewTill) {
        this.ticket = ticket;
        this.client = client;
        this.server = server;
        this.sessionKey = sessionKey;
        this.flags = flags;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public PrincipalName getClient() {
        return client;
    }

    public PrincipalName getServer() {
        return server;
    }

    public EncryptionKey getSessionKey() {
        return sessionKey;
    }

    public boolean[] getFlags() {
        return flags;
    }

    public KerberosTime getAuthTime() {
        return authTime;
    }

    /** The start time; the auth time when the KDC gave none. */
    public KerberosTime getStartTime() {
        return startTime != null ? startTime : authTime;
    }

    public KerberosTime getEndTime() {
        return endTime;
    }

    public KerberosTime getRenewTill() {
        return renewTill;
    }

    @Override
    public String toString() {
        // Goes through getStartTime, so a missing start time prints as the auth time. The
        // renewable part appears only when renewTill is set; without it the text ends at "Valid
        // from A till B".
        return "Client: " + client + "\nServer: " + server + "\nValid from " + getStartTime()
                + " till " + endTime + (renewTill == null ? "" : ", renewable till " + renewTill);
    }
}
