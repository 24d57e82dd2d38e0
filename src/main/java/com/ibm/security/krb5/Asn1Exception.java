/*
 * A Kerberos exception for ASN.1 errors. It pairs an integer error code with one message string
 * that is built once, when the class loads.
 */
package com.ibm.security.krb5;

public class Asn1Exception extends KrbException {
    private static final long serialVersionUID = -1976048972908891791L;


    /*
     * Scrambled message string, decoded when the class is loaded.
     */
    private static final String errorMessage;

    static {
        char[] chars = "".toCharArray();
        int len = chars.length;
        int key = 0;

        // Each char is XORed with a key chosen by index mod 5, cycling through 126, 54, 18, 75, 8.
        // For example, index 6 uses 54. Interning lets every instance share one String.
        for (int i = 0; i < len; i++) {
            switch (i % 5) {
                case 0:
                    key = 126;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 75;
                    break;
                default:
                    key = 8;
            }
            chars[i] = ((char) (chars[i] ^ key));
        }
        errorMessage = new String(chars).intern();
    }

    /**
     * The error code and the shared message are passed unchanged to KrbException.
     */
    public Asn1Exception(int error) {
        super(errorMessage, error);
    }

}
