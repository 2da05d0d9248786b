/*
 * Normalises line feeds and turns a file path or content URI string into text for display or a
 * folder check. Each path method first asks FileDisplayUtil.isContentUri which branch to take.
 * Plain paths are handled as strings and java.io.File, and content URIs through Uri and
 * DocumentFile.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

/**
 * Text helpers for line feeds and for showing plain paths and content URIs.
 */
public class TextUtils {
    /**
     * Any "\r\n", "\r" or "\n" becomes mode 0 "\n", 1 "\r\n" or 2 "\r".
     */
    public static String convertNewlines(String text, int mode) {
        // "\r\n" must be replaced before lone "\r", or each "\r\n" would become "\n\n" and double
        // the breaks; "a\r\nb\rc" becomes "a\nb\nc".
        String unified = text.replace("\r\n", "\n").replace("\r", "\n");
        switch (mode) {
        case 1:
            return unified.replace("\n", "\r\n");
        case 2:
            return unified.replace("\n", "\r");
        // Any mode other than 1 or 2 gives "\n".
        default:
            return unified;
        }
    }

    /**
     * The last name of a path; for a content URI, of its decoded last segment
     * ("primary:Docs/a.hol" gives "a.hol").
     */
    public static String getFileName(String path) {
        if (FileDisplayUtil.isContentUri(path)) {
            String segment = Uri.parse(path).getLastPathSegment();
            // A null segment becomes "", so the result is "". With no colon, lastIndexOf gives -1
            // and the whole segment is kept.
            path = segment == null ? "" : segment.substring(segment.lastIndexOf(':') + 1);
        }
        // With no '/', lastIndexOf gives -1 and the whole string is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * A plain path as it is; a content URI as the removable storage label and its document path.
     */
    public static String getFullPathText(Context context, String path) {
        if (!FileDisplayUtil.isContentUri(path)) {
            return path;
        }
        // The first colon is cut here, not the last as in getFileName, so the folders after the
        // volume stay: "primary:Docs/a.hol" shows as the label plus ":/Docs/a.hol".
        String segment = Uri.parse(path).getLastPathSegment();
        return context.getString(R.string.file_storage_sdcard) + ":/"
                + (segment == null ? "" : segment.substring(segment.indexOf(':') + 1));
    }

    public static boolean isFolderAvailable(Context context, String path) {
        if (FileDisplayUtil.isContentUri(path)) {
            // fromTreeUri may give null, and both null and a non-folder count as unavailable.
            DocumentFile folder = DocumentFile.fromTreeUri(context, Uri.parse(path));
            return folder != null && folder.isDirectory();
        }
        return new File(path).isDirectory();
    }
}
