/*
 * An exception that hands either a message with a flag, or a message key with its arguments, to
 * KrbException's matching constructors.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

/**
 * A failure of a cryptographic operation.
 */
public class KrbCryptoException extends KrbException {
    private static final long serialVersionUID = 1L;

    public KrbCryptoException(String message, boolean literal) {
        super(message, literal);
    }

    public KrbCryptoException(String key, Object[] args) {
        super(key, args);
    }
}
