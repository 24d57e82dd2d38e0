/*
 * Holds a name type, name components and a realm that is kept outside the ASN.1 name. A principal
 * comes from a string, from DER with a realm the caller supplies, or as a TGS service name.
 * toString and getSalt join the same components in different ways, and asn1Encode writes only the
 * type and the components.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A Kerberos principal: its name components and its realm
 * (RFC 4120 PrincipalName, with the realm carried beside it).
 */
public class PrincipalName {

    public static final int KRB_NT_PRINCIPAL = 1;
    public static final int KRB_NT_SRV_INST = 2;
    public static final String TGS_DEFAULT_SRV_NAME = "krbtgt";

    private int nameType;
    private String[] nameStrings;
    private String realm;

    /**
     * A principal from "name[/instance][@REALM]"; without a realm, the
     * default_realm of krb5.conf.
     */
    public PrincipalName(String name) {
        int at = name.lastIndexOf('@');
        // The last '@' splits off the realm, so earlier '@' characters stay in the name. With no
        // '@' and no default_realm in krb5.conf, the realm is null.
        realm = at >= 0 ? name.substring(at + 1) : Config.getInstance().getDefaultRealm();
        // Components are split at each '/', e.g. "host/www" gives {"host", "www"} and an empty
        // name gives one empty component; this constructor always sets KRB_NT_PRINCIPAL.
        nameStrings = (at >= 0 ? name.substring(0, at) : name).split("/");
        nameType = KRB_NT_PRINCIPAL;
    }

    private PrincipalName(int nameType, String[] nameStrings, String realm) {
        this.nameType = nameType;
        this.nameStrings = nameStrings;
        this.realm = realm;
    }

    /** Reads an ASN.1 PrincipalName of the given realm. */
    public PrincipalName(DerInputStream in, String realm) throws IOException {
        this.realm = realm;
        for (DerValue field : in.getSequence(2)) {
            DerInputStream data = field.getData();
            switch (field.getTag() & 0x1f) {
            case 0:
                nameType = data.getInteger();
                break;
            case 1:
                List<String> names = new ArrayList<>();
                // The components are a SEQUENCE OF GeneralString inside field 1, read until the
                // inner stream runs out.
                DerInputStream strings = data.getDerValue().getData();
                while (strings.available() > 0) {
                    names.add(strings.getGeneralString());
                }
                nameStrings = names.toArray(new String[0]);
                break;
            default:
                break;
            }
        }
    }

    /** The ticket-granting service krbtgt/realm@realm2. */
    public static PrincipalName tgsService(String realm, String realm2) {
        // E.g. tgsService("A", "B") is krbtgt/A@B, of type KRB_NT_SRV_INST.
        return new PrincipalName(KRB_NT_SRV_INST, new String[] { TGS_DEFAULT_SRV_NAME, realm }, realm2);
    }

    /** The realm, null when there is none. */
    public String getRealm() {
        return realm;
    }

    public String getRealmAsString() {
        return realm;
    }

    /** The default salt: the realm, then the name components. */
    public String getSalt() {
        // A null realm adds nothing; user/admin in realm R salts as "Ruseradmin".
        StringBuilder salt = new StringBuilder(realm == null ? "" : realm);
        for (String name : nameStrings) {
            salt.append(name);
        }
        return salt.toString();
    }

    public byte[] asn1Encode() {
        DerOutputStream names = new DerOutputStream();
        for (String name : nameStrings) {
            names.putGeneralString(name);
        }
        // The realm is not part of this encoding; KDC messages carry it in a field of their own.
        return new DerOutputStream().putSequence(new DerOutputStream()
                .putTagged(0, new DerOutputStream().putInteger(nameType))
                .putTagged(1, new DerOutputStream().putSequence(names))).toByteArray();
    }

    @Override
    public String toString() {
        // E.g. {"host", "x"} in realm R prints host/x@R; without a realm it prints just host/x.
        return String.join("/", nameStrings) + (realm == null ? "" : "@" + realm);
    }
}
