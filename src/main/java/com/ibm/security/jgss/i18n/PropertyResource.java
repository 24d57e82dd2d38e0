/*
 * Two shared instances wrap the general and the exception bundles, which are loaded once when the
 * class initializes. A lookup falls back to the key itself, and a formatted lookup runs
 * MessageFormat over that text.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages from a .properties bundle; a key the bundle lacks stands for itself.
 */
public class PropertyResource implements I18NResource {

    private static final PropertyResource general = new PropertyResource("com.ibm.security.jgss.i18n.general");
    private static final PropertyResource exception = new PropertyResource("com.ibm.security.jgss.i18n.exception");

    private final ResourceBundle bundle;

    private PropertyResource(String name) {
        bundle = ResourceBundle.getBundle(name);
    }

    public static PropertyResource getGeneralInstance() {
        return general;
    }

    public static PropertyResource getExceptionInstance() {
        return exception;
    }

    @Override
    public String getString(String key) {
        // containsKey is checked first so getString never throws MissingResourceException; an
        // unknown key "foo" comes back as "foo".
        return bundle.containsKey(key) ? bundle.getString(key) : key;
    }

    @Override
    public String getFormattedString(String key, Object[] args) {
        return MessageFormat.format(getString(key), args);
    }
}
