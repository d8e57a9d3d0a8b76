/*
 * Checks CipherUtil's command-line entry point by running it in a child JVM, and
 * Utils.getSharedSecret in-process. The child uses this JDK's java binary plus the compiled
 * classes and jars under target, so the build must have produced them first. Its output and error
 * are merged, and the exit code is asserted with the output as message. Two runs on one temporary
 * catalina.home must reuse the generated .shared_secret and give the same cipher text.
 */
package com.velvelin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CipherUtilTest {

    // Runs the cipher tool as its users do: java -Dcatalina.home=DIR -cp target/classes:target/lib/* ...
    static String runCipherTool(Path home, String clearText) throws Exception {
        return runCipherTool(0, List.of("-Dcatalina.home=" + home), clearText);
    }

    static String runCipherTool(int exitCode, List<String> options, String clearText) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
        command.addAll(options);
        command.addAll(List.of("-cp", "target/classes" + File.pathSeparator + "target/lib/*", "com.velvelin.utils.CipherUtil", clearText));
        // Error output is merged so exception text lands in the captured string.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is drained before waitFor so a full pipe cannot block the child.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(exitCode, p.waitFor(), out);
        return out;
    }

    @Test
    void withoutCatalinaHomeSaysSoAndStops() throws Exception {
        // No catalina.home option is given, so the tool prints both messages and exits with 1.
        String out = runCipherTool(1, List.of(), "s3cret-Pass");
        assertTrue(out.contains("Catalina Home not set or not running inside tomcat")
                && out.contains("IllegalStateException: Cannot run outside of tomcat"), out);
    }

    @Test
    void sharedSecretWithoutCatalinaHomeNorFileIsEmpty() {
        // java.home here has no jdk folder; the secret file is then looked for in ./apache-tomcat, which is missing
        String home = System.clearProperty("catalina.home");
        try {
            assertEquals("", Utils.getSharedSecret());
        } finally {
            if (home != null)
                System.setProperty("catalina.home", home);
        }
    }

    @Test
    void encryptsWithANewSecretAndReusesIt(@TempDir Path home) throws Exception {
        // Group 1 is the cipher text up to whitespace; group 2 is the clear text, trimmed because
        // it may carry a line end.
        Pattern line = Pattern.compile("Cipher text is: (\\S+) for clear text (.*)");
        Matcher first = line.matcher(runCipherTool(home, "s3cret-Pass"));
        assertTrue(first.find());
        assertEquals("s3cret-Pass", first.group(2).trim());
        String secret = Files.readString(home.resolve(".shared_secret"));
        // A fresh secret is 40 lowercase hex characters.
        assertTrue(secret.matches("[0-9a-f]{40}"), secret);

        Matcher second = line.matcher(runCipherTool(home, "s3cret-Pass"));
        assertTrue(second.find());
        // Same secret and same input give the same cipher text, and the secret file stays
        // unchanged.
        assertEquals(first.group(1), second.group(1));
        assertEquals(secret, Files.readString(home.resolve(".shared_secret")));
    }
}
