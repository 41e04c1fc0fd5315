package jp.melrovan.ant;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * 郵便番号->都道府県市区町村の形式に変換します。
 * 住所はUnicodeエスケープ形式で表記します。
 *
 */
public class PostalCodeConvTask extends Task {
    /**
     * These are 1-based token positions within a line, as counted by StringTokenizer, which
     * returns no empty token between two adjacent commas.
     */
    public static final int POSTAL_CODE = 3;
    public static final int PREF = 7;
    public static final int CITY = 8;
    public static final int TOWN = 9;

    private String csv;
    private String toFile;
    private String header = "";
    /**
     * Keys are postal codes and values are escaped addresses; for a duplicate code, the first line
     * read wins.
     */
    private Properties postalAddressMap = new Properties();


    /**
     * @Override Task#execute()
     */
    public void execute() {
        loadPostalCodeCsv();
        savePostalCodeProperties();
    }


    /**
     * 郵便番号CSVを読み込みます。
     *
     */
    private void loadPostalCodeCsv() {
        BufferedReader reader = null;

        try {
            // FileReader decodes the file with the platform default charset.
            reader = new BufferedReader(new FileReader(csv));

            // CSVを最後まで読み込む//
            String line;
            while ((line = reader.readLine()) != null) {
                processLine(line);
            }
        }
        catch (IOException e) {
            // A read error fails the build before savePostalCodeProperties overwrites the file.
            throw new BuildException(e);
        }
        finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            }
            catch (IOException e) {
            }
        }
    }


    /**
     * 郵便番号プロパティを保存します。
     *
     */
    private void savePostalCodeProperties() {
        OutputStream os = null;

        try {
            os = new BufferedOutputStream(new FileOutputStream(toFile));
            // Properties.store writes the header as a comment line, then a date comment, then one
            // escaped key=value line per entry.
            postalAddressMap.store(os, header);
        }
        catch (IOException e) {
            throw new BuildException(e);
        }
        finally {
            try {
                if (os != null) {
                    os.close();
                }
            }
            catch (IOException e) {
            }
        }
    }


    /**
     * 1行から情報を抽出します。
     *
     * @param line 1行
     */
    private void processLine(String line) {
        // Starts at 1 so that col matches the constants above: the third token is POSTAL_CODE.
        int col = 1;
        String postalCode = null;
        StringBuffer buf = new StringBuffer();

        // ","で分割//
        StringTokenizer tknz = new StringTokenizer(line, ",");

        while (tknz.hasMoreElements()) {
            String token = tknz.nextToken();

            if (col == POSTAL_CODE) {
                // 3：郵便番号//
                postalCode = token;

                // A duplicate code is found as soon as column 3 is read, and the method returns
                // before the map is changed.
                if (postalAddressMap.containsKey(token)) {
                    return;
                }
            }
            else if ((col == PREF) || (col == CITY)) {
                // 7：都道府県//
                // 8：市区//
                buf.append(token);
            }
            else if (col == TOWN) {
                // 9：地域//
                int parenIndex = token.indexOf('（');
                // Text from the full-width opening parenthesis onward is dropped, so a token such
                // as X（Y） adds only X.
                if (parenIndex < 0) {
                    buf.append(token);
                }
                else {
                    // "（"以降を削除//
                    buf.append(token.substring(0, parenIndex));
                }
            }

            col++;
        }

        // The three address parts are joined with no separator, and buf is reused for the escaped
        // form.
        String address = buf.toString();
        buf = new StringBuffer();

        // 日本語を16進数Unicodeエスケープ表記に変換する//
        for (int i = 0; i < address.length(); i++) {
            String hex = Integer.toHexString(address.charAt(i));
            buf.append("\\u");

            for (int j = 0; j < (4 - hex.length()); j++) {
                buf.append('0');
            }

            buf.append(hex);
        }

        // The first line for a postal code stands: a later line with the same code returns above.
        postalAddressMap.put(postalCode, buf.toString());
    }


    /**
     * 保存ファイルを取得します。
     *
     * @return 保存ファイル
     */
    public String getDst() {
        return toFile;
    }


    /**
     * 保存ファイルを設定します。
     *
     * @param toFile 保存ファイル
     */
    public void setDst(String toFile) {
        // Ant calls this for the attribute dst; the value is the properties file that
        // savePostalCodeProperties overwrites.
        this.toFile = toFile;
    }


    /**
     * 郵便番号CSVファイルを取得します。
     *
     * @return 郵便番号CSVファイル
     */
    public String getCsv() {
        return csv;
    }


    /**
     * 郵便番号CSVファイルを設定します。
     *
     * @param csv 郵便番号CSVファイル
     */
    public void setCsv(String csv) {
        this.csv = csv;
    }


    /**
     * ヘッダーを取得します。
     *
     * @return ヘッダー
     */
    public String getHeader() {
        return header;
    }


    /**
     * ヘッダーを設定します。
     *
     * @param header ヘッダー
     */
    public void setHeader(String header) {
        this.header = header;
    }

}
