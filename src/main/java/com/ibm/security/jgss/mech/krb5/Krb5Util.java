/*
 * Converts the keys a javax KeyTab holds for a principal into EncryptionKey objects, keeping each
 * key's bytes, type and version number.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

/**
 * Bridges between the javax.security.auth.kerberos types and the Kerberos classes.
 */
public class Krb5Util {

    /** The principal's keys in the keytab. */
    public static EncryptionKey[] keysFromJavaxKeyTab(KeyTab keyTab, PrincipalName principal) {
        // The KerberosPrincipal is built from toString, name/instance@REALM. The result has one
        // entry per key found, so the array is empty when the keytab holds nothing for the
        // principal.
        KerberosKey[] keys = keyTab.getKeys(new KerberosPrincipal(principal.toString()));
        EncryptionKey[] result = new EncryptionKey[keys.length];
        for (int i = 0; i < keys.length; i++) {
            result[i] = new EncryptionKey(keys[i].getEncoded(), keys[i].getKeyType(), keys[i].getVersionNumber());
        }
        return result;
    }
}
