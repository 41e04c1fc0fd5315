/*
 * Tests that JamTask rewrites a .jam file in place: runJam writes the input bytes and a dummy jar
 * into a temporary directory, runs the task, and hands back the same path for the assertions to
 * reread.
 */
package jp.melrovan.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JamTaskTest {
    @TempDir
    Path dir;

    /**
     * The jar holds 1234 zero bytes, so its length, not its content, is the only source of the
     * AppSize value of 1234 asserted below.
     */
    private Path runJam(byte[] jamBytes, String packageurl) throws IOException {
        Path jam = dir.resolve("app.jam");
        Files.write(jam, jamBytes);
        Path jar = Files.write(dir.resolve("app.jar"), new byte[1234]);
        Project project = new Project();
        // The task gets an initialized Ant Project, as it would inside a build, before execute is
        // called.
        project.init();
        JamTask task = new JamTask();
        task.setProject(project);
        task.setJam(jam.toString());
        task.setJar(jar.toString());
        task.setPackageurl(packageurl);
        task.execute();
        return jam;
    }

    /**
     * Properties.load reads the stream as ISO-8859-1, so values compare as plain strings here.
     */
    private static Properties load(Path file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    @Test
    void editsLastModifiedAppSizeAndPackageUrlAndKeepsOtherKeys() throws IOException {
        // CRLF line endings and spaces around the equals sign match the layout of the jam input.
        String before = "AppName = Sample\r\nAppClass = SampleApp\r\nAppSize = 1\r\n"
                + "PackageURL = http://localhost/old.jar\r\n";
        Properties jam = load(runJam(before.getBytes(StandardCharsets.ISO_8859_1),
                "http://localhost/new.jar"));

        assertEquals("Sample", jam.getProperty("AppName"));
        assertEquals("SampleApp", jam.getProperty("AppClass"));
        assertEquals("1234", jam.getProperty(JamTask.APP_SIZE));
        assertEquals("http://localhost/new.jar", jam.getProperty(JamTask.PACKAGE_URL));
        String lastModified = jam.getProperty(JamTask.LAST_MODIFIED);
        // The expected stamp is a three-letter weekday, comma, two-digit day, three-letter month,
        // four-digit year and a time, with nothing after the seconds.
        assertTrue(lastModified.matches("[A-Z][a-z]{2}, \\d{2} [A-Z][a-z]{2} \\d{4} \\d{2}:\\d{2}:\\d{2}"),
                lastModified);
    }

    @Test
    void emptyPackageUrlLeavesTheOneInTheFile() throws IOException {
        String before = "PackageURL = http://localhost/old.jar\r\n";
        // An empty URL counts as not given, so the old PackageURL line must survive.
        Properties jam = load(runJam(before.getBytes(StandardCharsets.ISO_8859_1), ""));

        assertEquals("http://localhost/old.jar", jam.getProperty(JamTask.PACKAGE_URL));
    }

    @Test
    void shiftJisAppNameKeepsItsBytes() throws IOException {
        // The raw bytes are read back as they stand, with nothing decoded, so each one must come
        // through the rewrite unchanged.
        byte[] before = {'A', 'p', 'p', 'N', 'a', 'm', 'e', ' ', '=', ' ',
                (byte)0xB1, (byte)0xC3, (byte)0xBD, (byte)0xC4, (byte)0x83, '\\', (byte)0x83, 't', '\r', '\n'};
        // ISO-8859-1 maps each byte to exactly one char, which makes the contains check a
        // byte-for-byte comparison.
        String after = new String(Files.readAllBytes(runJam(before, null)), StandardCharsets.ISO_8859_1);

        assertTrue(after.contains(new String(before, StandardCharsets.ISO_8859_1)), after);
    }
}
