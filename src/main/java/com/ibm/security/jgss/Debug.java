/*
 * Keeps a bit set of enabled debug categories and prints tagged lines to standard output for the
 * categories that are on. The bit set is filled from a debug property that the static initializer
 * reads once, in a privileged action, when the class loads. Each `out` call checks `on(cat)` and
 * then prefixes the message with the category name and thread name. `set`, `unset` and the
 * `BitSet` constructor change the categories at run time. All message text and option words come
 * from tables built at class load by passing each stored string through `toDecodedChars` and then
 * `decodeString`.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug {

    public static final int OPTS_ALL = 1;

    public static final int OPTS_OFF = 2;

    public static final int OPTS_CAT_APPLICATION = 3;

    public static final int OPTS_CAT_CONTEXT = 4;

    public static final int OPTS_CAT_CREDENTIAL = 5;

    public static final int OPTS_CAT_MARSHAL = 6;

    public static final int OPTS_CAT_MIC = 7;

    public static final int OPTS_CAT_PROVIDER = 8;

    public static final int OPTS_CAT_WRAP = 9;

    public static final int OPTS_CAT_UNMARSHAL = 10;

    public static final int OPTS_CAT_QOP = 11;

    /**
     * Bit indices run from 0 to 11, so every `OPTS_*` constant (1 to 11) fits; index 0 is never
     * used.
     */
    private final int bitCount = 12;

    private BitSet options = new BitSet(bitCount);

    private HexDumpEncoder hexEncoder = new HexDumpEncoder();

    //-----------------------------------------------------------------------
    // Static class members
    //-----------------------------------------------------------------------
    private static String debugProperty = null;

    private static String debugValue = null;

    /**
     * These tables are declared before the static block, so they are filled when it runs;
     * `getPackageVersion`, called from that block, reads `strings[38]`.
     */
    private static final String[] strings = new String[] {
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
    };

    /**
     * Indexed directly by a category constant, so entry `cat` is the prefix for that category;
     * entries 0 to 2 are never reached by `out`.
     */
    private static final String[] categoryNames = new String[] {
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
	decodeString(toDecodedChars("")),
    };

    static {
	try {
	    // If the action fails, the catch below prints a warning to standard error and leaves the
	    // property null, which `parseOptions` treats as "application only".
	    debugProperty = AccessController
		    .doPrivileged(new DebugPropertyAction());

	}

	catch (Exception ex) {
	    System.err.println(decodeString(toDecodedChars(""))
		    + ex.toString());
	    debugProperty = null;
	}

	debugValue = decodeString(toDecodedChars(""));
	// `equalsIgnoreCase(null)` returns false, so the version banner is printed only when the
	// property was read and matches this stored word.
	if (decodeString(toDecodedChars("")).equalsIgnoreCase(debugProperty)) {
	    StringBuilder buf = new StringBuilder()
		    .append(decodeString(toDecodedChars("")));
	    System.out.println(buf.append(
		    getPackageVersion(decodeString(toDecodedChars(""))))
		    .toString());
	}
    }

    /**
     * The default constructor. It reads the options from the debug property.
     * If that fails, a warning is printed and all debug information is
     * turned off.
     */
    public Debug() {
	try {
	    parseOptions();
	}

	catch (Exception ex) {
	    // Any failure while parsing leaves a fresh empty set, so every category is off.
	    System.out.println(strings[0] + ex.toString());
	    options = new BitSet(bitCount);

	}
    }

    /**
     * The constructor that take BitSet
     *
     * @param theOptions
     *            <code>BitSet</code> to set the options;
     */
    public Debug(BitSet theOptions) {
	try {
	    if (theOptions != null) {
		// The caller's `BitSet` is stored by reference, not copied, so later changes made through
		// either this object or the caller show up in both.
		options = theOptions;
	    } else {
		parseOptions();
	    }

	}

	catch (Exception ex) {
	    System.out.println(strings[14] + ex.toString());
	    new BitSet(bitCount);

	}
    }

    /**
     * Prints `s` as one line, "category thread message", if `cat` or `OPTS_ALL` is on. A `cat`
     * outside 0 to 11 makes the name lookup throw; the catch prints a warning and turns all
     * categories off.
     */
    public void out(int cat, String s) {
	String threadName = Thread.currentThread().getName();
	// `OPTS_ALL` and `OPTS_OFF` are switches, not categories with a name, so they are never
	// printed under.
	if (cat == OPTS_ALL || cat == OPTS_OFF) {
	    return;
	}

	try {
	    if (!on(cat)) {
		return;
	    }

	    StringBuilder strbuf = new StringBuilder().append(
		    categoryNames[cat]).append(" ");
	    // Keeps the thread name from appearing twice. For example, on thread "main" the message
	    // "main: start" prints as the category name, two spaces, then "main: start".
	    if (s.indexOf(threadName) >= 0) {
		threadName = "";
	    }
	    System.out.println(strbuf.append(threadName).append(" ").append(s)
		    .toString());
	    System.out.flush();

	}

	catch (Exception ex) {
	    System.out.println(strings[13] + ex.toString());
	    options = new BitSet(bitCount);

	}
    }

    /**
     * Same filter as the `String` overload, but prints a hex dump of the bytes. A null array
     * prints the category name with a stored suffix. Any `Throwable` here turns all categories off
     * without a message.
     */
    public void out(int cat, byte[] bytes) {
	String threadName = Thread.currentThread().getName();
	if (cat == OPTS_ALL || cat == OPTS_OFF) {
	    return;
	}

	try {
	    if (!on(cat)) {
		return;
	    }
	    if (bytes == null) {
		System.out.println(categoryNames[cat] + strings[1]);
		System.out.flush();
	    } else {
		String encoded = hexEncoder.encodeBuffer(bytes);
		System.out.println(categoryNames[cat] + " " + threadName + " "
			+ encoded);
		System.out.flush();
	    }

	}

	catch (Throwable ex) {
	    options = new BitSet(bitCount);
	}
    }

    /**
     * The third argument is ignored; the output is the same as `out(cat, bytes)`.
     */
    void dumpBytes(int cat, byte[] bytes, String theBytes) {
	out(cat, bytes);
    }

    /**
     * Determines if any debug is on
     *
     * @return true if any debugging is turned on.
     */
    public boolean on() {
	// Checks bit 1 and bits 3 to 11. Bit 2 (`OPTS_OFF`) is left out because neither `set` nor
	// `parseOptions` ever sets it.
	return (options.get(OPTS_ALL) || options.get(OPTS_CAT_APPLICATION)
		|| options.get(OPTS_CAT_CONTEXT)
		|| options.get(OPTS_CAT_CREDENTIAL)
		|| options.get(OPTS_CAT_MARSHAL) || options.get(OPTS_CAT_MIC)
		|| options.get(OPTS_CAT_PROVIDER) || options.get(OPTS_CAT_WRAP)
		|| options.get(OPTS_CAT_UNMARSHAL) || options
		.get(OPTS_CAT_QOP));
    }

    public boolean on(int theOption) {
	return options.get(theOption) || options.get(OPTS_ALL);
    }

    /**
     * `set(OPTS_OFF)` swaps in an empty set rather than setting bit 2. Any other value sets that
     * bit, so `set(OPTS_ALL)` turns on every category through `on(int)`.
     */
    public void set(int theOption) {
	if (theOption == OPTS_OFF) {
	    options = new BitSet(bitCount);
	} else {
	    options.set(theOption);

	}
    }

    /**
     * `unset(OPTS_ALL)` clears every category, not just bit 1, and `unset(OPTS_OFF)` does nothing.
     */
    public void unset(int theOption) {
	if (theOption == OPTS_OFF) {
	    return;
	} else if (theOption == OPTS_ALL) {
	    options = new BitSet(bitCount);
	} else {
	    options.clear(theOption);

	}
    }

    /**
     * Convert the options to String.
     *
     * @return String
     */
    @Override
    public String toString() {
	// Starts with the class name, then appends one localized phrase for "all" or "none", or else a
	// stored suffix for each category that is on, in a fixed order.
	String result = getClass().getName() + "";
	if (options.get(OPTS_ALL)) {

	    PropertyResource res = PropertyResource.getGeneralInstance();

	    return result + res.getString(strings[4]) + "";
	} else if (!on()) {

	    PropertyResource res = PropertyResource.getGeneralInstance();

	    return result + res.getString(strings[12]) + "";
	} else {

	    if (options.get(OPTS_CAT_APPLICATION)) {
		result += strings[5];
	    }
	    if (options.get(OPTS_CAT_CONTEXT)) {
		result += strings[9];
	    }
	    if (options.get(OPTS_CAT_CREDENTIAL)) {
		result += strings[10];
	    }
	    if (options.get(OPTS_CAT_MARSHAL)) {
		result += strings[11];
	    }
	    if (options.get(OPTS_CAT_MIC)) {
		result += strings[6];
	    }
	    if (options.get(OPTS_CAT_PROVIDER)) {
		result += strings[7];
	    }
	    if (options.get(OPTS_CAT_WRAP)) {
		result += strings[2];
	    }
	    if (options.get(OPTS_CAT_UNMARSHAL)) {
		result += strings[8];
	    }
	    if (options.get(OPTS_CAT_QOP)) {
		result += strings[3];
	    }

	    return result + "";
	}
    }

    /**
     * Splits the property on the delimiters in `strings[26]` and matches each token
     * case-insensitively. Some categories accept several spellings.
     */
    private void parseOptions() {
	if (debugProperty == null) {
	    options.set(OPTS_CAT_APPLICATION);
	    return;
	}

	String theOption = null;
	StringTokenizer tokenizer = new StringTokenizer(debugProperty,
		strings[26]);
	while (tokenizer.hasMoreTokens()) {
	    theOption = tokenizer.nextToken();
	    if (theOption.equalsIgnoreCase(strings[18])) {
		// This token clears even the categories set by earlier tokens and returns before the
		// empty-set fallback, so debugging stays fully off.
		options = new BitSet(bitCount);
		return;
	    } else if (theOption.equalsIgnoreCase(strings[16])) {
		// Returns at once, so tokens after this one are not read. Bits set by earlier tokens stay,
		// but `OPTS_ALL` already makes `on(int)` true for every category.
		options.set(OPTS_ALL);
		return;
	    } else if (theOption.equalsIgnoreCase(strings[22])
		    || theOption.equalsIgnoreCase(strings[15])) {
		options.set(OPTS_CAT_APPLICATION);
		continue;
	    }

	    else if (theOption.equalsIgnoreCase(strings[17])
		    || theOption.equalsIgnoreCase(strings[25])) {
		options.set(OPTS_CAT_CONTEXT);
		continue;
	    }

	    else if (theOption.equalsIgnoreCase(strings[34])) {
		options.set(OPTS_CAT_WRAP);
		continue;
	    }

	    else if (theOption.equalsIgnoreCase(strings[21])) {
		options.set(OPTS_CAT_MIC);
		continue;
	    }

	    else if (theOption.equalsIgnoreCase(strings[23])
		    || theOption.equalsIgnoreCase(strings[30])) {
		options.set(OPTS_CAT_MARSHAL);
		continue;
	    }

	    else if (theOption.equalsIgnoreCase(strings[28])
		    || theOption.equalsIgnoreCase(strings[24])) {
		options.set(OPTS_CAT_UNMARSHAL);
		continue;
	    }

	    else if (theOption.equalsIgnoreCase(strings[20])
		    || theOption.equalsIgnoreCase(strings[32])
		    || theOption.equalsIgnoreCase(strings[33])
		    || theOption.equalsIgnoreCase(strings[19])) {
		options.set(OPTS_CAT_PROVIDER);
		continue;
	    }

	    else if (theOption.equalsIgnoreCase(strings[36])
		    || theOption.equalsIgnoreCase(strings[31])
		    || theOption.equalsIgnoreCase(strings[29])
		    || theOption.equalsIgnoreCase(strings[27])) {
		options.set(OPTS_CAT_CREDENTIAL);
		continue;
	    }

	    else if (theOption.equalsIgnoreCase(strings[37])) {
		options.set(OPTS_CAT_QOP);
		continue;
	    }

	    else if (theOption.equalsIgnoreCase(strings[35])) {
		System.out.println(debugValue);
		System.out.flush();
		// This token prints `debugValue` and ends the whole JVM with status 1 while the options
		// are being parsed.
		System.exit(1);
	    }
	}
	// NOTE - We don't want to throw an exception if the option isn't on
	// our list.
	// Just ignore it and continue
	if (options.isEmpty()) {
	    // If no token matched, for example with two unknown words, only the application category
	    // is turned on.
	    options.set(OPTS_CAT_APPLICATION);
	}
    }

    /**
     * Returns the text that follows the first character of the package's manifest implementation
     * version. If the class is not found or the version is null, the exception is swallowed and
     * the default from `strings[38]` is returned.
     */
    private static String getPackageVersion(String className) {
	String version = strings[38];

	try {
	    String implVersion = Class.forName(className).getPackage()
		    .getImplementationVersion();
	    version = implVersion.substring(implVersion.indexOf("") + 1);
	} catch (Exception e) {

	}

	return version;
    }

    /*
     * First step of turning a stored string back into readable text.
     */
    private static char[] toDecodedChars(String s) {
	char[] obfSlice = s.toCharArray();

	// Only a one-character input is changed here; empty and longer arrays are returned as they
	// are.
	if (obfSlice.length < 2) {
	    if (obfSlice.length != 0) {
		obfSlice[0] = (char) (obfSlice[0] ^ 24);
	    }
	}
	return obfSlice;
    }

    /*
     * Second step: XORs each char with a key picked by its position.
     */
    private static String decodeString(char[] obfuscated) {
	// `stringChar` is the same array as the argument, so the caller's array is overwritten in
	// place.
	char[] stringChar = obfuscated;
	for (int i = 0; i < stringChar.length; i++) {
	    switch (i % 5) {
	    case 0:
		stringChar[i] = (char) (obfuscated[i] ^ 0x12);
		break;
	    case 1:
		stringChar[i] = (char) (obfuscated[i] ^ 0x65);
		break;
	    case 2:
		stringChar[i] = (char) (obfuscated[i] ^ 0x17);
		break;
	    case 3:
		stringChar[i] = (char) (obfuscated[i] ^ 0x69);
		break;
	    default:
		stringChar[i] = (char) (obfuscated[i] ^ 0x18);
	    }

	}

	// Interning makes equal decoded texts share one `String` instance.
	return new String(stringChar).intern();
    }
}
