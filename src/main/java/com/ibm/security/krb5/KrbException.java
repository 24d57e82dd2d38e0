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

    protected KrbException(String s, int i) {
        this(i);
        if (s != null)
            className = s;
    }

    protected KrbException(String s, String s1, Object aobj[]) {
        this(s1, aobj);
        if (s != null)
            className = s;
    }

    protected KrbException(String s, int i, String s1, Object aobj[]) {
        this(i, s1, aobj);
        if (s != null)
            className = s;
    }

    protected KrbException(String s, String s1, boolean flag) {
        this(s1, flag);
        if (s != null)
            className = s;
    }

    public KrbException(String s, Object[] aobj) {
        className = strings[1];
        if (s != null) {
            PropertyResource propertyresource = PropertyResource.getExceptionInstance();
            if (aobj != null) {
                message = propertyresource.getFormattedString(s, aobj);
            } else {
                message = propertyresource.getString(s);
            }
        }
    }

    public KrbException(int i) {
        className = strings[8];
        returnCode = i;
        message = errorMessage(i);
    }

    public KrbException(int i, KRBError krberror) {
        className = strings[0];
        returnCode = i;
        message = errorMessage(i);
        krbError = krberror;
    }

    public KrbException(int i, String s, Object aobj[]) {
        this(s, aobj);
        returnCode = i;
    }

    public KrbException(int i, String s, boolean flag) {
        className = strings[2];
        if (flag)
            message = s;
        else
            message = PropertyResource.getExceptionInstance().getString(s);
        returnCode = i;
    }

    public KrbException(String s, boolean flag) {
        className = strings[5];
        if (flag)
            message = s;
        else
            message = PropertyResource.getExceptionInstance().getString(s);
    }

    public KrbException(String s, Object aobj[], I18NResource i18nresource) {
        className = strings[3];
        if (s == null || i18nresource == null)
            return;
        if (aobj != null) {
            message = i18nresource.getFormattedString(s, aobj);
        } else {
            message = i18nresource.getString(s);
        }
    }

    public KrbException(int i, String s, Object aobj[], I18NResource i18nresource) {
        this(s, aobj, i18nresource);
        returnCode = i;
    }

    protected KrbException(String s, int i, String s1) {
        this(i);
        if (s != null)
            className = s;
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(message);
        stringbuffer.append(" ");
        stringbuffer.append(s1);
        message = stringbuffer.toString();
        returnCode = i;
    }

    public KrbException(Throwable throwable) {
        super(throwable);
        className = strings[4];
    }

    public int returnCode() {
        return returnCode;
    }

    public String returnCodeMessage() {
        return errorMessage(returnCode);
    }

    public static String errorMessage(int i) {
        PropertyResource propertyresource = PropertyResource.getExceptionInstance();
        String s = Krb5.getErrorMessageKey(i);
        if (s != null)
            return propertyresource.getString(s);
        else
            return null;
    }

    public String toString() {
        PropertyResource propertyresource = PropertyResource.getGeneralInstance();
        if (message != null) {
            return propertyresource.getFormattedString(strings[7], new Object[] { className, new Integer(returnCode), message });
        } else {
            return propertyresource.getFormattedString(strings[6], new Object[] { className, new Integer(returnCode) });
        }
    }

    public String getMessage() {
        return message;
    }

    public KRBError getError() {
        return krbError;
    }

    private KRBError krbError = null;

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
        if (ke.returnCode != returnCode) return false;
        return krbError == null? ke.krbError == null : krbError.equals(ke.krbError);

    }

    // The class's texts are stored masked and unmasked at class load.
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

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
