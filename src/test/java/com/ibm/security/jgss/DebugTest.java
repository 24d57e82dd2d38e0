/*
 * Checks the debug switch: which categories an unrecognised property value leaves on, how set and
 * unset toggle categories, and that out prints only for categories that are on. The property is
 * set in a static block so it is in place before the first Debug is built. capture swaps
 * System.out for an in-memory buffer so the printed text can be asserted on.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class DebugTest {

    static {
        // read once, when Debug is loaded; this test class has a JVM of its own
        System.setProperty(DebugPropertyAction.PROPERTY, "no-such-option");
    }

    @Test
    void anUnknownOptionLeavesApplicationDebugOn() {
        Debug debug = new Debug();
        assertTrue(debug.on(Debug.OPTS_CAT_APPLICATION));
        assertFalse(debug.on(Debug.OPTS_CAT_CONTEXT));
    }

    @Test
    void setAndUnsetCategories() {
        Debug debug = new Debug();
        // Clearing everything first makes each later check depend only on what this test sets.
        debug.set(Debug.OPTS_OFF);
        assertFalse(debug.on());
        debug.set(Debug.OPTS_CAT_MIC);
        assertTrue(debug.on(Debug.OPTS_CAT_MIC));
        assertFalse(debug.on(Debug.OPTS_CAT_WRAP));
        debug.unset(Debug.OPTS_CAT_MIC);
        assertFalse(debug.on());
        // OPTS_ALL turns on every category, so QOP is on, and unsetting OPTS_ALL clears it again.
        debug.set(Debug.OPTS_ALL);
        assertTrue(debug.on(Debug.OPTS_CAT_QOP));
        debug.unset(Debug.OPTS_ALL);
        assertFalse(debug.on(Debug.OPTS_CAT_QOP));
    }

    @Test
    void outPrintsOnlyForCategoriesThatAreOn() {
        Debug debug = new Debug();
        debug.set(Debug.OPTS_OFF);
        debug.set(Debug.OPTS_CAT_CONTEXT);
        String printed = capture(() -> {
            debug.out(Debug.OPTS_CAT_CONTEXT, "context line");
            // A byte array comes out as a hex dump: offset 0000, then the bytes 41 01, then a text
            // column where 'A' shows as itself and 0x01 as a dot.
            debug.out(Debug.OPTS_CAT_CONTEXT, new byte[] { 'A', 0x01 });
            debug.out(Debug.OPTS_CAT_WRAP, "wrap line");
        });
        String thread = Thread.currentThread().getName();
        assertTrue(printed.contains(thread + " context line"), printed);
        assertTrue(printed.contains("0000: 41 01 "), printed);
        assertTrue(printed.contains("A."), printed);
        assertFalse(printed.contains("wrap line"), printed);
        // Only context is on, so OPTS_ALL is not treated as "any category": nothing is printed.
        assertEquals("", capture(() -> debug.out(Debug.OPTS_ALL, "never")));
    }

    private static String capture(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush is on, so everything printed is in the buffer before toString reads it.
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            // Restored in finally, so a failing action does not leave later tests writing into the
            // buffer.
            System.setOut(out);
        }
        return buffer.toString();
    }
}
