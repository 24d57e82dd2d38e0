/*
 * Parses krb5.conf line by line while tracking the current section: [libdefaults] keys go into one
 * map, and each realm's kdc lines go into a list for that realm. The single instance is built on
 * first use under the class lock and is never reloaded, so later changes to the file or the
 * property are not seen.
 */
package com.ibm.security.krb5.internal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Kerberos configuration, read once from the krb5.conf file named by the
 * java.security.krb5.conf property, else /etc/krb5.conf: the [libdefaults]
 * entries and each realm's KDCs in [realms].
 */
public class Config {

    private static Config instance;

    private final Map<String, String> libdefaults = new HashMap<>();
    private final Map<String, List<String>> kdcs = new HashMap<>();

    public static synchronized Config getInstance() {
        if (instance == null) {
            instance = new Config(System.getProperty("java.security.krb5.conf", "/etc/krb5.conf"));
        }
        return instance;
    }

    private Config(String file) {
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(file));
        } catch (IOException e) {
            return; // no krb5.conf: nothing is configured
        }
        String section = "";
        String realm = null;
        for (String line : lines) {
            line = line.trim();
            int equals = line.indexOf('=');
            // Section headers are checked first and a leading '}' closes the current realm block.
            // Only lines with an '=' after the first character that do not start with '#' or ';'
            // count as entries.
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
            } else if (line.startsWith("}")) {
                realm = null;
            } else if (equals > 0 && !line.startsWith("#") && !line.startsWith(";")) {
                String key = line.substring(0, equals).trim();
                String value = line.substring(equals + 1).trim();
                if (section.equals("libdefaults")) {
                    // A key repeated in [libdefaults] keeps its last value.
                    libdefaults.put(key, value);
                } else if (section.equals("realms") && value.equals("{")) {
                    // A line such as "R = {" opens a realm block; kdc lines count only inside one,
                    // and each adds to that realm's list in file order.
                    realm = key;
                } else if (section.equals("realms") && realm != null && key.equals("kdc")) {
                    kdcs.computeIfAbsent(realm, r -> new ArrayList<>()).add(value);
                }
            }
        }
    }

    /** A [libdefaults] entry, null when it is not set. */
    public String get(String name) {
        return libdefaults.get(name);
    }

    public String getDefaultRealm() {
        return get("default_realm");
    }

    /** True only for "noaddresses = false". */
    public boolean useAddresses() {
        // The comparison ignores case, so "FALSE" counts as well.
        return "false".equalsIgnoreCase(get("noaddresses"));
    }

    /** The realm's KDCs as host[:port], in the order of krb5.conf. */
    public List<String> getKdcs(String realm) {
        // An unknown realm gives an empty, unmodifiable list, which KdcComm turns into a
        // KrbException.
        return kdcs.getOrDefault(realm, Collections.emptyList());
    }
}
