/*
 * An exception that passes a code and detail text to KrbException, with null as the first
 * argument.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A principal's realm is missing or wrong.
 */
public class RealmException extends KrbException {
    private static final long serialVersionUID = 1L;

    public RealmException(int code, String detail) {
        super(null, code, detail);
    }
}
