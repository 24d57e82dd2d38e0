/*
 * Holds the target's reply in SPNEGO negotiation: a result code, the chosen mechanism OID, a
 * response token and a mechListMIC, any of which may be absent (null). A token is built either
 * from values, for sending, or by reading a DER SEQUENCE of context-tagged fields, and encode()
 * writes the present fields back out in tag order 0 to 3. When GSSUtil.useMSInterop() is on,
 * decoding ignores field 3, and encoding fills field 3 with the response token if no MIC is set.
 * Debug output goes through one shared Debug instance and hex dumps through one shared
 * HexDumpEncoder, both created in the static block.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

class TargNegToken {

    private Integer negResult;
    public static final int ACCEPT_COMPLETED = 0;
    public static final int ACCEPT_INCOMPLETE = 1;
    public static final int REJECT = 2;
    
    private static Debug debug;
    /**
     * Read once per instance. The static block has already created debug, because class
     * initialisation finishes before any constructor runs.
     */
    private boolean debugEnabled = debug.on(Debug.OPTS_CAT_CONTEXT);
    private static HexDumpEncoder hexEncoder;
    private Oid supportedMech;
    private byte responseToken[];
    private byte mechListMIC[];


    /*
     * Scrambled message strings, decoded when the class is loaded.
     */
    private static final String [] decodedStrings;
    static {
        // Message texts for debug output, toString and the decode error. They are looked up by
        // position, so the order of entries must match the indexes used below.
        decodedStrings = new String [] {
            unscramble(""), unscramble(""), unscramble(""),
            unscramble(""), unscramble(""), unscramble(""),
            unscramble(""), unscramble(""), unscramble("")
        };
        debug = new Debug();
        hexEncoder = new HexDumpEncoder();
    }

    private static String unscramble(String s)
    {
        // Each char is XORed with a key that cycles on index mod 5 through 114, 11, 72, 102, 48.
        // For example, index 7 gives 7 % 5 = 2, so key 72. The result is interned.
        char [] chars = s.toCharArray();
        for(int ctr = 0; ctr < chars.length; ctr++)
        {
            int j;
            switch(ctr%5)
            {
            case 0:
                j = 114;
                break;

            case 1:
                j = 11;
                break;

            case 2:
                j = 72;
                break;

            case 3:
                j = 102;
                break;

            default:
                j = 48;
                break;
            }
            chars[ctr] ^= j;
        }
        return (new String(chars)).intern();
    }

    /**
     * The arrays are cloned, so later changes to the caller's arrays do not reach the token. A
     * null argument leaves its field null, and encode() then leaves that field out.
     */
    public TargNegToken(Integer result, Oid oid, byte token[], byte mic[])
    {
        negResult = result;
        supportedMech = oid;
        if(token != null)
            responseToken = token.clone();
        if(mic != null)
            mechListMIC = mic.clone();
    }

    /**
     * Fields missing from the stream stay null.
     */
    public TargNegToken(DerInputStream stream)
        throws IOException, GSSException
    {
        decode(stream);
    }

    private void decode(DerInputStream stream)
        throws IOException, GSSException
    {
        DerValue values[] = stream.getSequence(3);
        if(values.length > 0)
        {
            for(int i = 0; i < values.length; i++)
            {
                // The low five bits of the tag byte hold the context tag number. For example, [2]
                // encoded as 0xA2 gives 0xA2 & 0x1f = 2, so the value is the response token. A
                // repeated tag overwrites the earlier value.
                switch(values[i].getTag() & 0x1f)
                {
                case 0:
                    negResult = values[i].getData().getEnumerated().intValue();
                    break;

                case 1:
                    // The DER OID is converted to an org.ietf Oid through its dotted string form.
                    supportedMech = new Oid(values[i].getData().getOID().toString());
                    break;

                case 2:
                    responseToken = values[i].getData().getOctetString();
                    break;

                case 3:
                    // With MS interop enabled the mechListMIC field is skipped.
                    if(GSSUtil.useMSInterop())
                        continue;
                    mechListMIC = values[i].getData().getOctetString();
                    if(debugEnabled)
                        debug.out(Debug.OPTS_CAT_CONTEXT, decodedStrings[6] + hexDump(mechListMIC));
                    break;

                default:
                    // Any tag number above 3 makes the whole decode fail.
                    throw new IOException(decodedStrings[7]);
                }
            }

        }
    }

    /**
     * Each present field is DER-encoded on its own and then wrapped in an explicit constructed
     * context tag [n]. For example, negResult 1 becomes ENUMERATED 0A 01 01 inside tag [0]. The
     * list keeps the order 0, 1, 2, 3 that the SEQUENCE needs.
     */
    public byte[] encode()
        throws IOException
    {
        ArrayList<DerValue> list = new ArrayList<>();
        if(negResult != null)
        {
            DerOutputStream derOS = new DerOutputStream();
            derOS.putEnumerated(new BigInteger(negResult.toString()));
            list.add(new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0), derOS.toByteArray()));
        }
        if(supportedMech != null)
        {
            DerOutputStream derOS = new DerOutputStream();
            derOS.putOID(new ObjectIdentifier(supportedMech.toString()));
            list.add(new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)1), derOS.toByteArray()));
        }
        if(responseToken != null)
        {
            DerOutputStream derOS = new DerOutputStream();
            derOS.putOctetString(responseToken);
            list.add(new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)2), derOS.toByteArray()));
        }
        if(mechListMIC != null)
        {
            DerOutputStream derOS = new DerOutputStream();
            derOS.putOctetString(mechListMIC);
            list.add(new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)3), derOS.toByteArray()));
        } else
        if(GSSUtil.useMSInterop() && responseToken != null)
        {
            // In MS interop mode the response token is also sent in the mechListMIC field.
            if(debugEnabled)
                debug.out(Debug.OPTS_CAT_CONTEXT, decodedStrings[8]);
            // This branch runs only when mechListMIC is null, so an explicit MIC always takes
            // precedence over the copied token.
            DerOutputStream derOS = new DerOutputStream();
            derOS.putOctetString(responseToken);
            list.add(new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)3), derOS.toByteArray()));
        }
        DerValue seq[] = new DerValue[list.size()];
        list.toArray(seq);
        DerOutputStream out = new DerOutputStream();
        out.putSequence(seq);
        return out.toByteArray();
    }

    public Integer getNegResult()
    {
        return negResult;
    }

    public Oid getSupportedMech()
    {
        return supportedMech;
    }

    public byte[] getResponseToken()
    {
        return responseToken;
    }

    public byte[] getMechListMIC()
    {
        return mechListMIC;
    }

    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        // Null fields are left out, and the byte arrays are shown as hex dumps.
        buffer.append(decodedStrings[0]);
        if(negResult != null)
            buffer.append(decodedStrings[2] + negResult.toString());
        if(supportedMech != null)
            buffer.append(decodedStrings[1] + supportedMech.toString());
        if(responseToken != null)
            buffer.append(decodedStrings[3] + hexDump(responseToken));
        if(mechListMIC != null)
            buffer.append(decodedStrings[4] + hexDump(mechListMIC));
        buffer.append(decodedStrings[5]);
        return buffer.toString();
    }

    private String hexDump(byte bytes[])
    {
        return hexEncoder.encode(bytes);
    }
}
