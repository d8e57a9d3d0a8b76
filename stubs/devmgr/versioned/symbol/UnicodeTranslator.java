/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.UnicodeTranslator with only the members the project
 * calls (labels as UTF-8 bytes). With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned
 * package.
 */
package devmgr.versioned.symbol;

import java.nio.charset.StandardCharsets;

public class UnicodeTranslator {

    public static String getString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static byte[] getBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
