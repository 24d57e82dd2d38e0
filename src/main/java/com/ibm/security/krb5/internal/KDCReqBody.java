/*
 * Holds every field of a KDC request body and writes them in tag order, leaving out optional
 * fields that are null. The realm field is always written: from the client name when there is one,
 * else from the server name.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.util.DerOutputStream;

/**
 * The body of a KDC request (RFC 4120 KDC-REQ-BODY).
 */
public class KDCReqBody {

    private final KDCOptions kdcOptions;
    private final PrincipalName cname;
    private final PrincipalName sname;
    private final KerberosTime from;
    private final KerberosTime till;
    private final KerberosTime rtime;
    private final int nonce;
    private final int[] eType;
    private final HostAddresses addresses;
    private final EncryptedData encAuthorizationData;
    private final Ticket[] additionalTickets;

    public KDCReqBody(KDCOptions options, PrincipalName cname, PrincipalName sname,
                      KerberosTime from, KerberosTime till, KerberosTime rtime,
                      int nonce, int[] eTypes, HostAddresses addresses,
                      EncryptedData encAuthorizationData, Ticket[] additionalTickets) {
        this.kdcOptions = options;
        this.cname = cname;
        this.sname = sname;
        this.from = from;
        this.till = till;
        this.rtime = rtime;
        this.nonce = nonce;
        this.eType = eTypes;
        this.addresses = addresses;
        this.encAuthorizationData = encAuthorizationData;
        this.additionalTickets = additionalTickets;
    }

    public int getNonce() {
        return nonce;
    }

    public byte[] asn1Encode() {
        DerOutputStream fields = new DerOutputStream().putTagged(0, kdcOptions.asn1Encode());
        if (cname != null) {
            fields.putTagged(1, cname.asn1Encode());
        }
        // At least one of cname and sname must be non-null, or this throws NullPointerException;
        // for user@R the realm written is R.
        fields.putTagged(2, new DerOutputStream().putGeneralString(
                (cname != null ? cname : sname).getRealmAsString()));
        if (sname != null) {
            fields.putTagged(3, sname.asn1Encode());
        }
        if (from != null) {
            fields.putTagged(4, from.asn1Encode());
        }
        // till is required, and a null till throws here.
        fields.putTagged(5, till.asn1Encode());
        if (rtime != null) {
            fields.putTagged(6, rtime.asn1Encode());
        }
        // This is the value KrbAsRep later compares with the nonce in the decrypted reply.
        fields.putTagged(7, new DerOutputStream().putInteger(nonce));
        DerOutputStream eTypes = new DerOutputStream();
        // eType must be non-null; an empty array writes an empty sequence.
        for (int e : eType) {
            eTypes.putInteger(e);
        }
        fields.putTagged(8, new DerOutputStream().putSequence(eTypes));
        if (addresses != null) {
            fields.putTagged(9, addresses.asn1Encode());
        }
        if (encAuthorizationData != null) {
            fields.putTagged(10, encAuthorizationData.asn1Encode());
        }
        if (additionalTickets != null) {
            DerOutputStream tickets = new DerOutputStream();
            for (Ticket ticket : additionalTickets) {
                // Each ticket encoding is already a complete DER value, so its bytes are appended
                // unchanged.
                tickets.writeBytes(ticket.asn1Encode());
            }
            fields.putTagged(11, new DerOutputStream().putSequence(tickets));
        }
        return new DerOutputStream().putSequence(fields).toByteArray();
    }
}
