package jp.melrovan.ant;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * JAMファイルを編集します。
 */
public class JamTask extends Task {
    /** 保存日時JAM属性キー */
    public static final String LAST_MODIFIED = "LastModified";

    /** ファイルサイズJAM属性キー */
    public static final String APP_SIZE = "AppSize";

    /** パッケージダウンロードURL JAM属性キー */
    public static final String PACKAGE_URL = "PackageURL";

    /** JAM属性 */
    private Properties properties = new Properties();
    /** JAMファイル */
    private String jam;
    /** JARファイル */
    private String jar;
    /** パッケージダウンロードURL */
    private String packageurl;

    /**
     * JAMファイルを読み込み、属性を編集して保存します。
     */
    public void execute() {
        // The steps run in this order so that every edit lands in the in-memory properties before
        // the single write at the end. Storing any earlier would drop the edits that follow it.
        try {
            loadProperties();
            editLastModified();
            editAppSize();
            editPackageUrl();
            storeProperties();

        } catch (Exception e) {
            // Any failure fails the Ant build.
            throw new BuildException(e);
        }
    }


    /**
     * 編集対象のプロパティを読み込みます。
     *
     * @throws IOException ファイルの読み込みに失敗しました
     */
    private void loadProperties() throws IOException {
        InputStream is = null;
        try {

            is = new BufferedInputStream(new FileInputStream(jam));
            // A JAM file has no escapes, so each backslash (a Shift_JIS trail byte too) is doubled
            // to come back as it stands. Properties.load reads the stream as ISO-8859-1 and merges
            // its keys into this task's map.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = is.read()) != -1) {
                if (b == '\\') {
                    bytes.write(b);
                }
                bytes.write(b);
            }
            properties.load(new ByteArrayInputStream(bytes.toByteArray()));

        }
        finally {
            if (is != null) {
                is.close();
            }
        }
    }


    /**
     * プロパティを保存します。
     *
     * @throws IOException ファイルの保存に失敗しました
     */
    private void storeProperties() throws IOException {
        Writer writer = null;

        try {
            // FileOutputStream truncates the JAM file before writing. The writer encodes
            // ISO-8859-1, the charset Properties.load read the file with, so each byte comes back.
            writer = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(jam), "ISO-8859-1"));
            Set entrySet = properties.entrySet();

            // Entries come out in hash table order, not the order of the original file. Values are
            // written as they are, with no escaping, and each line ends with CRLF.
            for (Iterator i = entrySet.iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry)i.next();
                writer.write(entry.getKey() + " = " + entry.getValue() + "\r\n");
            }

            writer.flush();
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
    }


    /**
     * 保存日時を現在日時で編集します。
     */
    private void editLastModified() {
        // Locale.USで「Fri, 24 Jan 2003 12:04:09」形式のフォーマット//
        DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
        // The time is formatted in the JVM default time zone, and no zone is written into the
        // value.
        String lastModified = df.format(new Date());

        properties.setProperty(LAST_MODIFIED, lastModified);
        System.out.println(LAST_MODIFIED + " : " + lastModified);
    }


    /**
     * JARファイルのファイルサイズを編集します。
     */
    private void editAppSize() {
        File jar = new File(this.jar);
        // File.length returns 0 when the JAR does not exist, so AppSize becomes "0" rather than
        // raising an error.
        long appSize = jar.length();
        properties.setProperty(APP_SIZE, String.valueOf(appSize));
        System.out.println(APP_SIZE + " : " + appSize);
    }


    /**
     * パッケージダウンロードURLを編集します。
     */
    private void editPackageUrl() {
        // A null or empty URL leaves any PackageURL already in the JAM file untouched.
        if (packageurl == null || packageurl.length() == 0) {
            return;
        }

        properties.setProperty(PACKAGE_URL, packageurl);
        System.out.println(PACKAGE_URL + " : " + packageurl);
    }


    /**
     * JAMファイルを取得します。
     *
     * @return JAMファイル
     */
    public String getJam() {
        return jam;
    }


    /**
     * JAMファイルを設定します。
     *
     * @param jam JAMファイル
     */
    public void setJam(String jam) {
        this.jam = jam;
    }


    /**
     * JARファイルを取得します。
     *
     * @return JARファイル
     */
    public String getJar() {
        return jar;
    }


    /**
     * JARファイルを設定します。
     *
     * @param jar JARファイル
     */
    public void setJar(String jar) {
        this.jar = jar;
    }


    /**
     * パッケージダウンロードURLを取得します。
     *
     * @return パッケージダウンロードURL
     */
    public String getPackageurl() {
        return packageurl;
    }


    /**
     * パッケージダウンロードURLを設定します。
     *
     * @param packageurl パッケージダウンロードURL
     */
    public void setPackageurl(String packageurl) {
        this.packageurl = packageurl;
    }

}
