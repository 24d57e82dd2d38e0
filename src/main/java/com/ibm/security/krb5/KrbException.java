/*
 * KrbException carries an int return code, an optional message and a class label, plus the KDC's
 * KRBError when it is built with one. The message is either the text as given or looked up in a
 * property resource by key, and is formatted when arguments are passed. The protected constructors
 * call a public one and then replace the label with the caller's name. The toString method builds
 * its text from label, code and message. Equality and hashing use only the return code and
 * KRBError.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NResource;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

/**
 * An error of the Kerberos implementation, carrying a return code, a
 * localized message and, for errors sent by the KDC, the KRB-ERROR.
 *
 * @see PropertyResource
 */
public class KrbException extends Exception {
    private static final long serialVersionUID = 2128533996461728859L;

    private String className;
    private String message;
    private int returnCode;

    private static final String[] strings;

    /**
     * The name replaces the label set by the delegated constructor only when it is non-null.
     */
    protected KrbException(String name, int code) {
        this(code);
        if (name != null)
            className = name;
    }

    protected KrbException(String name, String key, Object args[]) {
        this(key, args);
        if (name != null)
            className = name;
    }

    protected KrbException(String name, int code, String key, Object args[]) {
        this(code, key, args);
        if (name != null)
            className = name;
    }

    protected KrbException(String name, String text, boolean literal) {
        this(text, literal);
        if (name != null)
            className = name;
    }

    /**
     * A null key leaves message null, and returnCode stays 0. Non-null args select the formatted
     * lookup.
     */
    public KrbException(String key, Object[] args) {
        className = strings[1];
        if (key != null) {
            PropertyResource resource = PropertyResource.getExceptionInstance();
            if (args != null) {
                message = resource.getFormattedString(key, args);
            } else {
                message = resource.getString(key);
            }
        }
    }

    /**
     * The message comes from errorMessage, so it is null for codes with no known key.
     */
    public KrbException(int code) {
        className = strings[8];
        returnCode = code;
        message = errorMessage(code);
    }

    /**
     * This constructor is the only one that sets krbError, so getError returns null on all others.
     */
    public KrbException(int code, KRBError error) {
        className = strings[0];
        returnCode = code;
        message = errorMessage(code);
        krbError = error;
    }

    /**
     * The message comes from the key, not from the code.
     */
    public KrbException(int code, String key, Object args[]) {
        this(key, args);
        returnCode = code;
    }

    /**
     * With literal false, text is used as a resource key rather than shown as is.
     */
    public KrbException(int code, String text, boolean literal) {
        className = strings[2];
        if (literal)
            message = text;
        else
            message = PropertyResource.getExceptionInstance().getString(text);
        returnCode = code;
    }

    public KrbException(String text, boolean literal) {
        className = strings[5];
        if (literal)
            message = text;
        else
            message = PropertyResource.getExceptionInstance().getString(text);
    }

    /**
     * A null key or resource returns early and leaves message null.
     */
    public KrbException(String key, Object args[], I18NResource resource) {
        className = strings[3];
        if (key == null || resource == null)
            return;
        if (args != null) {
            message = resource.getFormattedString(key, args);
        } else {
            message = resource.getString(key);
        }
    }

    public KrbException(int code, String key, Object args[], I18NResource resource) {
        this(key, args, resource);
        returnCode = code;
    }

    protected KrbException(String name, int code, String detail) {
        this(code);
        if (name != null)
            className = name;
        // The code's message is followed by a space and then the detail text.
        message = message + " " + detail;
        returnCode = code;
    }

    /**
     * The message stays null, and getMessage returns that field rather than the cause's text.
     */
    public KrbException(Throwable throwable) {
        super(throwable);
        className = strings[4];
    }

    public int returnCode() {
        return returnCode;
    }

    /**
     * This is worked out again from the current code each time, separately from the stored
     * message.
     */
    public String returnCodeMessage() {
        return errorMessage(returnCode);
    }

    /**
     * Returns null when Krb5 maps the code to no key.
     */
    public static String errorMessage(int code) {
        PropertyResource resource = PropertyResource.getExceptionInstance();
        String key = Krb5.getErrorMessageKey(code);
        if (key != null)
            return resource.getString(key);
        else
            return null;
    }

    public String toString() {
        PropertyResource resource = PropertyResource.getGeneralInstance();
        if (message != null) {
            // One of two templates is chosen, depending on whether a message is present.
            return resource.getFormattedString(strings[7], new Object[] { className, returnCode, message });
        } else {
            return resource.getFormattedString(strings[6], new Object[] { className, returnCode });
        }
    }

    public String getMessage() {
        return message;
    }

    public KRBError getError() {
        return krbError;
    }

    private KRBError krbError = null;

    /**
     * Uses the same fields as equals, so equal objects hash alike; for example, code 25 with no
     * KRBError gives 37*17+25 = 654.
     */
    public int hashCode() {
        int result = 17;
        result = 37*result + returnCode;
        if (krbError != null) result = 37*result + krbError.hashCode();
        return result;
    }

    public boolean equals(Object obj) {

        if (this == obj) return true;

        if(!(obj instanceof KrbException)) return false;

        KrbException ke = (KrbException)obj;
        // Message and label are ignored, so two exceptions with the same code and no KRBError are
        // equal.
        if (ke.returnCode != returnCode) return false;
        return krbError == null? ke.krbError == null : krbError.equals(ke.krbError);

    }

    // The class's texts are stored masked and unmasked at class load.
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", ""
        };
        // The table is filled once at class load, before any constructor reads it.
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    /**
     * Each char is XORed with one of five values, picked by its index mod 5, and the result is
     * interned.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 63;
                    break;
                case 1:
                    mask = 27;
                    break;
                case 2:
                    mask = 61;
                    break;
                case 3:
                    mask = 51;
                    break;
                default:
                    mask = 66;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
