/*
 * Holds optional padata and the request body, and writes the whole AS-REQ: pvno 5 and msg-type 10
 * first, then padata when present, then the body. The result is a sequence wrapped in application
 * tag 10.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

/**
 * The AS-REQ message (RFC 4120): [APPLICATION 10] KDC-REQ.
 */
public class ASReq {

    private static final int PVNO = 5;
    private static final int KRB_AS_REQ = 10;

    private final PAData[] pAData;
    private final KDCReqBody reqBody;

    public ASReq(PAData[] pAData, KDCReqBody reqBody) {
        this.pAData = pAData;
        this.reqBody = reqBody;
    }

    public KDCReqBody getReqBody() {
        return reqBody;
    }

    public byte[] asn1Encode() {
        DerOutputStream fields = new DerOutputStream()
                .putTagged(1, new DerOutputStream().putInteger(PVNO))
                .putTagged(2, new DerOutputStream().putInteger(KRB_AS_REQ));
        // A null array leaves field 3 out; an empty array still writes an empty sequence.
        if (pAData != null) {
            DerOutputStream list = new DerOutputStream();
            for (PAData pa : pAData) {
                // Each PA-DATA encoding is already a complete DER value, so its bytes are copied
                // in unchanged.
                list.writeBytes(pa.asn1Encode());
            }
            fields.putTagged(3, new DerOutputStream().putSequence(list));
        }
        fields.putTagged(4, reqBody.asn1Encode());
        return new DerOutputStream().write(
                DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) KRB_AS_REQ),
                new DerOutputStream().putSequence(fields).toByteArray()).toByteArray();
    }
}
