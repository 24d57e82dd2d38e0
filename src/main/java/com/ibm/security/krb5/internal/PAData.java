/*
 * Holds one PA-DATA element, a type and an opaque value, and reads and writes it in DER. It also
 * digs the client's salt and string-to-key parameters out of a KDC's PA-DATA list. Both lookups
 * share eTypeInfo, which merges PA-ETYPE-INFO2 and PA-ETYPE-INFO into an ordered map keyed by
 * etype. getSaltAndParams then falls back to PA-PW-SALT, and getPreferredEType takes the map's
 * first key. A null list is treated as empty throughout.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pre-authentication data (RFC 4120 PA-DATA), and what the KDC's PA-DATA
 * tells about the client's keys.
 */
public class PAData {

    public static final int PA_PW_SALT = 3;
    public static final int PA_ETYPE_INFO = 11;
    public static final int PA_ETYPE_INFO2 = 19;

    private int type;
    private byte[] value;

    public PAData(int type, byte[] value) {
        this.type = type;
        this.value = value;
    }

    /**
     * The fields are explicit tags [1] padata-type and [2] padata-value; an absent field leaves
     * type 0 or value null.
     */
    private PAData(DerInputStream in) throws IOException {
        for (DerValue field : in.getSequence(2)) {
            if ((field.getTag() & 0x1f) == 1) {
                type = field.getData().getInteger();
            } else if ((field.getTag() & 0x1f) == 2) {
                value = field.getData().getOctetString();
            }
        }
    }

    /** Reads a SEQUENCE OF PA-DATA (METHOD-DATA). */
    public static PAData[] parseSequence(DerInputStream in) throws IOException {
        List<PAData> list = new ArrayList<>();
        // The outer value's tag is not checked. Its content is read element by element until none
        // is left, and each element must be a SEQUENCE.
        DerInputStream elements = in.getDerValue().getData();
        while (elements.available() > 0) {
            list.add(new PAData(elements));
        }
        return list.toArray(new PAData[0]);
    }

    public byte[] asn1Encode() {
        return new DerOutputStream().putSequence(new DerOutputStream()
                .putTagged(1, new DerOutputStream().putInteger(type))
                .putTagged(2, new DerOutputStream().putOctetString(value))).toByteArray();
    }

    /** The salt and string-to-key parameters the KDC gives for an etype. */
    public static class SaltAndParams {
        public final String salt;
        public final byte[] params;

        public SaltAndParams(String salt, byte[] params) {
            this.salt = salt;
            this.params = params;
        }
    }

    /**
     * The salt and parameters for the etype, from PA-ETYPE-INFO2, else
     * PA-ETYPE-INFO, else PA-PW-SALT; null when there are none.
     */
    public static SaltAndParams getSaltAndParams(int eType, PAData[] pas) throws IOException {
        // PA-PW-SALT applies only when no ETYPE-INFO2 or ETYPE-INFO entry names this etype, even
        // if those lists name other etypes. The first PA-PW-SALT's value then becomes a UTF-8 salt
        // with no parameters.
        SaltAndParams sp = eTypeInfo(pas).get(eType);
        if (sp == null && pas != null) {
            for (PAData pa : pas) {
                if (pa.type == PA_PW_SALT) {
                    return new SaltAndParams(new String(pa.value, StandardCharsets.UTF_8), null);
                }
            }
        }
        return sp;
    }

    /** The first etype the KDC names in its ETYPE-INFO2 or ETYPE-INFO, else the fallback. */
    public static int getPreferredEType(PAData[] pas, int fallback) throws IOException {
        Map<Integer, SaltAndParams> info = eTypeInfo(pas);
        // LinkedHashMap keeps insertion order, so this is the first etype of the first
        // ETYPE-INFO2: 18 when ETYPE-INFO2 lists 18 then 17.
        return info.isEmpty() ? fallback : info.keySet().iterator().next();
    }

    // The entries of PA-ETYPE-INFO2 and PA-ETYPE-INFO by etype, in the KDC's order, ETYPE-INFO2 first.
    private static Map<Integer, SaltAndParams> eTypeInfo(PAData[] pas) throws IOException {
        Map<Integer, SaltAndParams> info = new LinkedHashMap<>();
        // All ETYPE-INFO2 entries are scanned before any ETYPE-INFO entry, so with putIfAbsent an
        // etype named in both keeps its ETYPE-INFO2 salt.
        for (int paType : new int[] { PA_ETYPE_INFO2, PA_ETYPE_INFO }) {
            for (PAData pa : pas == null ? new PAData[0] : pas) {
                if (pa.type != paType) {
                    continue;
                }
                DerInputStream entries = new DerInputStream(pa.value).getDerValue().getData();
                while (entries.available() > 0) {
                    int eType = 0;
                    String salt = null;
                    byte[] params = null;
                    // Each entry is a SEQUENCE of [0] etype, [1] salt and [2] parameters. Unknown
                    // fields are ignored, and an entry without [0] is filed under etype 0.
                    for (DerValue field : entries.getSequence(3)) {
                        DerInputStream data = field.getData();
                        switch (field.getTag() & 0x1f) {
                        case 0:
                            eType = data.getInteger();
                            break;
                        case 1:
                            // ETYPE-INFO2 carries the salt as a GeneralString and ETYPE-INFO as an
                            // OCTET STRING; both become UTF-8 text here.
                            salt = paType == PA_ETYPE_INFO2 ? data.getGeneralString()
                                    : new String(data.getOctetString(), StandardCharsets.UTF_8);
                            break;
                        case 2:
                            params = data.getOctetString();
                            break;
                        default:
                            break;
                        }
                    }
                    // A repeated etype keeps its first entry.
                    info.putIfAbsent(eType, new SaltAndParams(salt, params));
                }
            }
        }
        return info;
    }
}
