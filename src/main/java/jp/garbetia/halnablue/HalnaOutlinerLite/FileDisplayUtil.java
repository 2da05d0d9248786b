package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes whole text files given as plain paths or content:// document URIs. Every
 * callback runs before the call returns.
 */
public class FileDisplayUtil {
    private final Context context;

    public interface ReadCallback {
        /**
         * Both arguments are null when the file could not be read.
         */
        void onRead(String text, FileResult result);
    }

    public interface WriteCallback {
        /**
         * null when the file could not be written.
         */
        void onWrite(FileResult result);
    }

    public static class FileResult {
        /**
         * Full path or URI of the file, to be passed back for a later save.
         */
        public String fileName;
        /**
         * 0 plain file, 1 document URI.
         */
        public int ordinal_type;
        public String charset;
    }

    public FileDisplayUtil(Context context) {
        this.context = context;
    }

    /**
     * A null charset is detected: a byte order mark, else UTF-8 when the bytes decode as UTF-8,
     * else Shift_JIS.
     */
    public void readFile(String path, String charset, ReadCallback callback) {
        byte[] data = null;
        if (isContentUri(path)) {
            data = DocumentAccessUtils.readAllBytes(context, DocumentFile.fromSingleUri(context, Uri.parse(path)));
        } else {
            try (InputStream in = new FileInputStream(path)) {
                // The array is sized from File.length, and the loop keeps reading because one read
                // may return fewer bytes than asked.
                data = new byte[(int) new File(path).length()];
                int read = 0;
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) break;
                    read += n;
                }
            } catch (IOException e) {
                data = null;
            }
        }
        // A failure in either branch ends here as onRead(null, null), so callers need to test only
        // the result.
        if (data == null) {
            callback.onRead(null, null);
            return;
        }
        if (charset == null) {
            charset = detectCharset(data);
        }
        FileResult result = newResult(path);
        result.charset = charset;
        // Decoding keeps a byte order mark as U+FEFF for UTF-8 and for UTF-16LE or UTF-16BE;
        // skipLeading removes it so it never shows as text.
        callback.onRead(skipLeading(new String(data, Charset.forName(charset)), 0), result);
    }

    public void writeFile(String folder, String name, String content, String charset, WriteCallback callback) {
        if (isContentUri(folder)) {
            DocumentFile dir = DocumentFile.fromTreeUri(context, Uri.parse(folder));
            // For a tree URI the file is written by name inside that directory. The result carries
            // the document's own URI, so a later save goes through the single-URI branch of
            // writeFile.
            DocumentFile written = dir == null ? null
                    : DocumentAccessUtils.writeNamedFile(context, dir, name, content.getBytes(Charset.forName(charset)));
            callback.onWrite(written == null ? null : written(written.getUri().toString(), charset));
            return;
        }
        // A plain folder is joined with the name by File; for example "dir" and "a.txt" give
        // "dir/a.txt".
        writeFile(new File(folder, name).getPath(), content, charset, callback);
    }

    public void writeFile(String path, String content, String charset, WriteCallback callback) {
        // The content is encoded before branching, so both branches write the same bytes.
        byte[] data = content.getBytes(Charset.forName(charset));
        if (isContentUri(path)) {
            DocumentFile file = DocumentFile.fromSingleUri(context, Uri.parse(path));
            callback.onWrite(DocumentAccessUtils.writeFileBytes(context, file, data) == null
                    ? null : written(path, charset));
            return;
        }
        // FileOutputStream truncates an existing file before the write.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        } catch (IOException e) {
            callback.onWrite(null);
            return;
        }
        // Success is reported only after try-with-resources has closed the stream; an IOException
        // from the close is caught above and reports null.
        callback.onWrite(written(path, charset));
    }

    private FileResult written(String path, String charset) {
        FileResult result = newResult(path);
        result.charset = charset;
        return result;
    }

    private static FileResult newResult(String path) {
        FileResult result = new FileResult();
        result.fileName = path;
        result.ordinal_type = isContentUri(path) ? 1 : 0;
        return result;
    }

    private static String detectCharset(byte[] data) {
        // The byte order marks are checked first: EF BB BF for UTF-8, FF FE for UTF-16LE, FE FF
        // for UTF-16BE.
        if (data.length >= 3 && (data[0] & 0xff) == 0xef && (data[1] & 0xff) == 0xbb && (data[2] & 0xff) == 0xbf) {
            return "UTF-8";
        }
        if (data.length >= 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xfe) {
            return "UTF-16LE";
        }
        if (data.length >= 2 && (data[0] & 0xff) == 0xfe && (data[1] & 0xff) == 0xff) {
            return "UTF-16BE";
        }
        try {
            // A fresh decoder reports malformed input, so any invalid sequence throws and gives
            // Shift_JIS. Pure ASCII and empty data count as UTF-8.
            StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data));
            return "UTF-8";
        } catch (CharacterCodingException e) {
            return "Shift_JIS";
        }
    }

    /**
     * The name part of a path or URI, extension included.
     */
    public static String fileTitle(String path) {
        return TextUtils.getFileName(path);
    }

    /**
     * The extension of a name, without the dot; "" when it has none.
     */
    public static String getExtension(String name) {
        int dot = name.lastIndexOf('.');
        // lastIndexOf picks the last dot, so "a.b.txt" gives "txt", "README" gives "" and
        // ".profile" gives "profile".
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * The text from index start, without a leading byte order mark.
     */
    public static String skipLeading(String text, int start) {
        text = text.substring(start);
        // Only one leading mark is dropped, and only after the cut at start.
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    public static boolean isAccessible(Context context, String path) {
        if (isContentUri(path)) {
            return DocumentFile.fromSingleUri(context, Uri.parse(path)).canRead();
        }
        return new File(path).canRead();
    }

    /**
     * Not empty, not "." or "..", and none of \ / : * ? " < > |.
     */
    public static boolean isValidFileName(String name) {
        // The character class matches any one of the listed characters anywhere, so "a:b" is
        // rejected and "..." is accepted.
        return name.length() > 0 && !name.equals(".") && !name.equals("..")
                && !name.matches(".*[\\\\/:*?\"<>|].*");
    }

    public static boolean isContentUri(String path) {
        return path != null && path.startsWith("content://");
    }

    public static boolean documentExists(Context context, String path) {
        DocumentFile file = DocumentFile.fromSingleUri(context, Uri.parse(path));
        // fromSingleUri can return null, which counts as not existing.
        return file != null && file.exists();
    }
}
