/*
 * A thin wrapper over one Debug that all instances share. Text messages get the instance's header
 * put in front, byte dumps pass through unchanged, and on reports whether a category is enabled.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.Debug;

/**
 * Debug output of the Kerberos classes, each line led by its header; the
 * categories are those of {@link Debug}.
 */
public class Krb5Debug {

    private static final Debug debug = new Debug();

    private final String header;

    public Krb5Debug(String header) {
        this.header = header;
    }

    public static boolean on(int category) {
        return debug.on(category);
    }

    public void out(int category, String message) {
        debug.out(category, header + message);
    }

    public void out(int category, byte[] bytes) {
        debug.out(category, bytes);
    }
}
