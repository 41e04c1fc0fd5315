/*
 * Tests that PostalCodeConvTask turns a postal CSV into a properties file keyed by the third
 * column. Three rows go in, but two share a code, so only two keys may come out.
 */
package jp.melrovan.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PostalCodeConvTaskTest {
    @TempDir
    Path dir;

    @Test
    void writesEscapedAddressPerPostalCodeKeepingTheFirstLine() throws IOException {
        Path csv = dir.resolve("KEN_ALL.CSV");
        Path dst = dir.resolve("postal.properties");
        // The second and third rows share code 1050011, and the town text opens a parenthesis in
        // one row and closes it in the next.
        Files.write(csv, ("13101,100  ,1000001,ﾄｳｷｮｳﾄ,ﾁﾖﾀﾞｸ,ﾁﾖﾀﾞ,東京都,千代田区,千代田,0,0,0,0,0,0\n"
                + "13103,105  ,1050011,ﾄｳｷｮｳﾄ,ﾐﾅﾄｸ,ｼﾊﾞｺｳｴﾝ,東京都,港区,芝公園（１番地,0,0,1,0,0,0\n"
                + "13103,105  ,1050011,ﾄｳｷｮｳﾄ,ﾐﾅﾄｸ,ｼﾊﾞｺｳｴﾝ,東京都,港区,２番地）,0,0,1,0,0,0\n")
                .getBytes(StandardCharsets.UTF_8));
        Project project = new Project();
        project.init();
        PostalCodeConvTask task = new PostalCodeConvTask();
        task.setProject(project);
        task.setCsv(csv.toString());
        task.setDst(dst.toString());
        task.setHeader("postal test");
        task.execute();

        Properties postal = new Properties();
        try (InputStream in = Files.newInputStream(dst)) {
            postal.load(in);
        }
        assertEquals(2, postal.size());
        // Values are compared still escaped, so the task must write non-ASCII characters as
        // backslash-u sequences that load keeps as literal text.
        assertEquals("\\u6771\\u4eac\\u90fd\\u5343\\u4ee3\\u7530\\u533a\\u5343\\u4ee3\\u7530",
                postal.getProperty("1000001"));
        // For 1050011 the expected value is prefecture, city and the first row's town cut before
        // the open parenthesis; the continuation row adds nothing.
        assertEquals("\\u6771\\u4eac\\u90fd\\u6e2f\\u533a\\u829d\\u516c\\u5712",
                postal.getProperty("1050011"));
        // The header passed to the task must be the very first line, written after a hash sign.
        assertEquals("#postal test", Files.readAllLines(dst).get(0));
    }
}
