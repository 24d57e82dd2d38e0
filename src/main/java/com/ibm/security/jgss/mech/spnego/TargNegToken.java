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
    private boolean debugEnabled = debug.on(4);
    private static HexDumpEncoder hexEncoder;
    private Oid supportedMech;
    private byte responseToken[];
    private byte mechListMIC[];


    /*
     * Scrambled message strings, decoded when the class is loaded.
     */
    private static final String [] decodedStrings;
    static {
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

    public TargNegToken(Integer result, Oid oid, byte token[], byte mic[])
    {
        negResult = result;
        supportedMech = oid;
        if(token != null)
            responseToken = token.clone();
        if(mic != null)
            mechListMIC = mic.clone();
    }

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
                int j = values[i].getTag() & 0x1f;
                switch(j)
                {
                case 0: // '\0'
                    BigInteger result = values[i].getData().getEnumerated();
                    negResult = new Integer(result.intValue());
                    break;

                case 1: // '\001'
                    supportedMech = new Oid(values[i].getData().getOID().toString());
                    break;

                case 2: // '\002'
                    responseToken = values[i].getData().getOctetString();
                    break;

                case 3: // '\003'
                    // With MS interop enabled the mechListMIC field is skipped.
                    if(GSSUtil.useMSInterop())
                        continue;
                    mechListMIC = values[i].getData().getOctetString();
                    if(debugEnabled)
                        debug.out(4, decodedStrings[6] + hexDump(mechListMIC));
                    break;

                default:
                    throw new IOException(decodedStrings[7]);
                }
            }

        }
    }

    public byte[] encode()
        throws IOException
    {
        ArrayList list = new ArrayList();
        if(negResult != null)
        {
            DerOutputStream derOS = new DerOutputStream();
            derOS.putEnumerated(new BigInteger(negResult.toString()));
            DerValue derValue = new DerValue(DerValue.createTag((byte)-128, true, (byte)0), derOS.toByteArray());
            list.add(derValue);
        }
        if(supportedMech != null)
        {
            DerOutputStream derOS = new DerOutputStream();
            derOS.putOID(new ObjectIdentifier(supportedMech.toString()));
            DerValue derValue = new DerValue(DerValue.createTag((byte)-128, true, (byte)1), derOS.toByteArray());
            list.add(derValue);
        }
        if(responseToken != null)
        {
            DerOutputStream derOS = new DerOutputStream();
            derOS.putOctetString(responseToken);
            DerValue derValue = new DerValue(DerValue.createTag((byte)-128, true, (byte)2), derOS.toByteArray());
            list.add(derValue);
        }
        if(mechListMIC != null)
        {
            DerOutputStream derOS = new DerOutputStream();
            derOS.putOctetString(mechListMIC);
            DerValue derValue = new DerValue(DerValue.createTag((byte)-128, true, (byte)3), derOS.toByteArray());
            list.add(derValue);
        } else
        if(GSSUtil.useMSInterop() && responseToken != null)
        {
            // In MS interop mode the response token is also sent in the mechListMIC field.
            if(debugEnabled)
                debug.out(4, decodedStrings[8]);
            DerOutputStream derOS = new DerOutputStream();
            derOS.putOctetString(responseToken);
            DerValue derValue = new DerValue(DerValue.createTag((byte)-128, true, (byte)3), derOS.toByteArray());
            list.add(derValue);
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
        return hexEncoder.encode(bytes).toString();
    }
}
