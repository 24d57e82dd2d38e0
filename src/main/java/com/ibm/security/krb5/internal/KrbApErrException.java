/*
 * An exception type that only passes its code, or its code with a message key and arguments, on to
 * KrbException's constructors.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A Kerberos error in checking a message (the KRB_AP_ERR codes).
 */
public class KrbApErrException extends KrbException {
    private static final long serialVersionUID = 1L;

    public KrbApErrException(int code) {
        super(code);
    }

    public KrbApErrException(int code, String key, Object[] args) {
        super(code, key, args);
    }
}
