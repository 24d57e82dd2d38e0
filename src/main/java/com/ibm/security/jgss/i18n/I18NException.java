/*
 * Static helpers that always throw. Each one looks its key up in the exception bundle and, when
 * arguments are given, formats them into the message.
 */
package com.ibm.security.jgss.i18n;

/**
 * Throws runtime exceptions whose messages come from the exception bundle.
 */
public final class I18NException {

    private I18NException() {
    }

    public static void throwIllegalArgumentException(String key, Object... args) {
        throw new IllegalArgumentException(message(key, args));
    }

    public static void throwIllegalStateException(String key, Object... args) {
        throw new IllegalStateException(message(key, args));
    }

    public static void throwUnsupportedOperationException(String key) {
        throw new UnsupportedOperationException(message(key));
    }

    private static String message(String key, Object... args) {
        PropertyResource resource = PropertyResource.getExceptionInstance();
        // With no arguments the text is returned as it is, so quotes and braces in it are not read
        // as MessageFormat syntax; an unknown key becomes the message itself.
        return args.length == 0 ? resource.getString(key) : resource.getFormattedString(key, args);
    }
}
