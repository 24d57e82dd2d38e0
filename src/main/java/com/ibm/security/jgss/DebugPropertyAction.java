/*
 * Returns the jgss.debug system property, null when it is unset; as a PrivilegedAction it can run
 * inside AccessController.doPrivileged.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the debug system property, whose options Debug parses.
 */
public class DebugPropertyAction implements PrivilegedAction<String> {

    public static final String PROPERTY = "jgss.debug";

    @Override
    public String run() {
        return System.getProperty(PROPERTY);
    }
}
