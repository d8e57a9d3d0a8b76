package com.velvelin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CipherUtilTest {

    // Runs the cipher tool as its users do: java -Dcatalina.home=DIR -cp target/classes:target/lib/* ...
    static String runCipherTool(Path home, String clearText) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dcatalina.home=" + home, "-cp", "target/classes" + File.pathSeparator + "target/lib/*",
                "com.velvelin.utils.CipherUtil", clearText).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    @Test
    void encryptsWithANewSecretAndReusesIt(@TempDir Path home) throws Exception {
        Pattern line = Pattern.compile("Cipher text is: (\\S+) for clear text (.*)");
        Matcher first = line.matcher(runCipherTool(home, "s3cret-Pass"));
        assertTrue(first.find());
        assertEquals("s3cret-Pass", first.group(2).trim());
        String secret = Files.readString(home.resolve(".shared_secret"));
        assertTrue(secret.matches("[0-9a-f]{40}"), secret);

        Matcher second = line.matcher(runCipherTool(home, "s3cret-Pass"));
        assertTrue(second.find());
        assertEquals(first.group(1), second.group(1));
        assertEquals(secret, Files.readString(home.resolve(".shared_secret")));
    }
}
