/*
 * Static helpers for reaching removable storage through the Storage Access Framework. They check
 * the platform version and find removable volumes through the app's external files directories.
 * They ask the user for tree access with request code 3001, which the calling activity must
 * handle, and they persist or release the granted URI permissions. The file helpers read, write,
 * copy and create DocumentFiles through ContentResolver streams. The write and folder helpers
 * refuse any folder outside the external-storage documents provider. The file helpers report
 * failure by returning null or false instead of throwing.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * SAF (Storage Access Framework) 経由で外部ストレージ上の DocumentFile を扱うユーティリティクラス。
 */
public class DocumentAccessUtils {
    /**
     * Authority of the platform's external-storage documents provider; tree URIs are matched
     * against it and writes are limited to it.
     */
    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * True for API 21 to 23; volume-scoped access intents exist only from API 24, so this range
     * falls back to the explanatory dialog and the generic tree picker.
     */
    public static boolean isLollipopOnly() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }

    public static boolean hasRemovableStorage(Context context) {
        return getRemovableStorageRoots(context).size() > 0;
    }

    /**
     * Collects only persisted grants whose tree root currently reports readable; the others are
     * skipped, not released.
     */
    public static List<Uri> listAccessibleUris(Context context) {
        List<Uri> results = new ArrayList<Uri>();
        for (UriPermission perm : context.getContentResolver().getPersistedUriPermissions()) {
            Uri uri = perm.getUri();
            DocumentFile root = DocumentFile.fromTreeUri(context, uri);
            if (root.canRead()) {
                results.add(uri);
            }
        }
        return results;
    }

    /**
     * Returns the first readable persisted tree root in the order the resolver lists the grants,
     * or null when there is none.
     */
    public static DocumentFile findAccessibleRoot(Context context) {
        for (UriPermission perm : context.getContentResolver().getPersistedUriPermissions()) {
            DocumentFile root = DocumentFile.fromTreeUri(context, perm.getUri());
            if (root.canRead()) {
                return root;
            }
        }
        return null;
    }

    /**
     * On API 24 and later it opens the removable volume's access request directly; on API 21 to 23
     * it shows a dialog first; below 21 it does nothing.
     */
    public static void requestTreeAccess(Activity activity) {
        if (isNougatOrLater()) {
            openRemovableVolumeAccess(activity);
        } else if (isLollipopOnly()) {
            showOpenTreeDialog(activity);
        }
    }

    /**
     * Keeps only the read and write bits of the result's flags, so the grant is persisted for
     * exactly the modes the picker granted.
     */
    public static void takeUriPermission(Context context, Intent data) {
        Uri uri = data.getData();
        int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        context.getContentResolver().takePersistableUriPermission(uri, flags);
    }

    /**
     * Releases both modes at once.
     */
    public static void releaseUriPermission(Context context, Uri uri) {
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        context.getContentResolver().releasePersistableUriPermission(uri, flags);
    }

    /**
     * Reads in 1024-byte chunks until read returns -1; any exception gives null, so null means
     * failure while an empty array means an empty document.
     */
    public static byte[] readAllBytes(Context context, DocumentFile src) {
        Uri srcUri = src.getUri();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream input = null;
        try {
            input = context.getContentResolver().openInputStream(srcUri);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = input.read(buffer)) >= 0) {
                output.write(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Closing a ByteArrayOutputStream has no effect, so its catch block never runs.
        byte[] data = output.toByteArray();
        try {
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Checks the folder in this order: external-storage authority, directory, writable. It then
     * reuses an existing child found by name or creates a new one with no MIME type. Null means a
     * check failed, creation failed or the write failed.
     */
    public static DocumentFile writeNamedFile(Context context, DocumentFile folder, String name, byte[] data) {
        if (!isExternalStorageAuthority(folder)) {
            return null;
        }
        if (!folder.isDirectory()) {
            return null;
        }
        if (!folder.canWrite()) {
            return null;
        }
        DocumentFile file = folder.findFile(name);
        if (file == null) {
            file = folder.createFile(null, name);
        } else {
            // An existing file that can't be written aborts the write rather than creating a
            // second file with the same name.
            if (!file.canWrite()) {
                return null;
            }
        }
        if (file == null) {
            return null;
        }
        return writeFileBytes(context, file, data);
    }

    /**
     * Returns f only after the whole array is written; an error on close is only logged and does
     * not change the result.
     */
    public static DocumentFile writeFileBytes(Context context, DocumentFile f, byte[] data) {
        if (f == null) {
            return null;
        }
        if (!f.canWrite()) {
            return null;
        }
        OutputStream output = null;
        boolean success = false;
        try {
            // Mode "wt" truncates, so writing shorter data leaves no tail of the old content.
            output = context.getContentResolver().openOutputStream(f.getUri(), "wt");
            output.write(data);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return success ? f : null;
    }

    /**
     * Resolves src through its tree URI and takes that document's parent, so the copy lands in the
     * folder that holds src. An existing writable file named targetFileName there is overwritten,
     * and an existing directory with that name gives null.
     */
    public static DocumentFile copyIntoFolder(Context context, DocumentFile src, String targetFileName) {
        DocumentFile volume = resolveVolumeRoot(context, src);
        if (volume == null) {
            return null;
        }
        DocumentFile targetFolder = volume.getParentFile();
        if (targetFolder == null) {
            return null;
        }
        DocumentFile dst = targetFolder.findFile(targetFileName);
        if (dst != null) {
            if (dst.isDirectory()) {
                return null;
            }
            if (!dst.canWrite()) {
                return null;
            }
        } else {
            dst = targetFolder.createFile(null, targetFileName);
            if (dst == null) {
                return null;
            }
        }
        return copyFileContents(context, src, dst) ? dst : null;
    }

    public static DocumentFile resolveDocumentByPath(Context context, Uri treeOrDocUri) {
        DocumentFile item = DocumentFile.fromTreeUri(context, treeOrDocUri);
        if (item == null) {
            return null;
        }
        // getPath is decoded, so encoded ':' and '/' show up here. The -1 limit keeps empty
        // trailing pieces. A bare tree path such as /tree/VOL:Docs splits into two pieces and the
        // tree root itself is returned.
        String[] value = treeOrDocUri.getPath().split(":", -1);
        if (2 == value.length) {
            return item;
        }
        if (value.length < 3) {
            return null;
        }
        // ツリー部分と一致しないパス要素を子として順に辿る
        String[] part0 = value[1].split("/");
        String[] part1 = value[2].split("/");
        List<String> postfix = new ArrayList<String>();
        for (int i = 0; i < part1.length; i++) {
            if (i >= part0.length || !part0[i].equals(part1[i])) {
                postfix.add(part1[i]);
            }
        }
        DocumentFile current = item;
        for (int i = 0; i < postfix.size(); i++) {
            // Each step looks a child up by display name; a missing name ends the walk with null.
            current = current.findFile(postfix.get(i));
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    public static DocumentFile resolveVolumeRoot(Context context, DocumentFile src) {
        // The URI passed is src's own, so the result is src's document inside its tree, not the
        // root of its volume.
        return resolveDocumentByPath(context, src.getUri());
    }

    /**
     * The dialog can't be cancelled, so the only way out is OK, which opens the tree picker.
     */
    private static void showOpenTreeDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.safhelper_lollipop_message);
        builder.setPositiveButton(activity.getString(R.string.file_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        // Uses the same request code as the volume intent, so the activity result
                        // handler treats both paths alike.
                        activity.startActivityForResult(intent, 3001);
                    }
                });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Each app-specific directory on removable storage is cut at "/Android/data" to get its volume
     * path, e.g. /storage/VOL/Android/data/pkg/files becomes /storage/VOL.
     */
    public static List<String> getRemovableStorageRoots(Context context) {
        List<String> roots = new ArrayList<String>();
        for (File root : context.getExternalFilesDirs(null)) {
            // getExternalFilesDirs can return null entries for storage that is currently
            // unavailable, so those entries are skipped.
            if (root != null && Environment.isExternalStorageRemovable(root)) {
                String path = null;
                try {
                    // The canonical path resolves symbolic links; if that fails, the absolute path
                    // is used unchanged.
                    path = root.getCanonicalPath();
                } catch (IOException e) {
                    path = root.getAbsolutePath();
                }
                int index = path.indexOf("/Android/data");
                if (index < 0) {
                    // A removable directory without the "/Android/data" segment makes the whole
                    // method return null, not a partial list.
                    return null;
                }
                roots.add(path.substring(0, index));
            }
        }
        return roots;
    }

    public static boolean isExternalStorageTreeUri(String uriString) {
        if (uriString == null) {
            return false;
        }
        // A plain string prefix test; null gives false.
        return uriString.startsWith("content://" + EXTERNAL_STORAGE_AUTHORITY + "/tree");
    }

    private static boolean isExternalStorageAuthority(DocumentFile f) {
        return EXTERNAL_STORAGE_AUTHORITY.equals(f.getUri().getAuthority());
    }

    public static boolean hasAccessToUri(Context context, Uri uri) {
        return hasPersistedAccess(context, DocumentFile.fromSingleUri(context, uri));
    }

    /**
     * True when the item is writable as it stands. Otherwise it is true when the item's URI string
     * begins with any persisted grant's URI string, so a grant on a tree covers the document URIs
     * built under that tree.
     */
    public static boolean hasPersistedAccess(Context context, DocumentFile item) {
        if (item.canWrite()) {
            return true;
        }
        Uri itemUri = item.getUri();
        for (UriPermission perm : context.getContentResolver().getPersistedUriPermissions()) {
            String permUri = perm.getUri().toString();
            if (itemUri.toString().startsWith(permUri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the platform does not treat the item's URI as a document URI.
     */
    public static String getDocumentId(Context context, DocumentFile item) {
        Uri itemUri = item.getUri();
        if (DocumentsContract.isDocumentUri(context, itemUri)) {
            return DocumentsContract.getDocumentId(itemUri);
        }
        return null;
    }

    /**
     * Climbs the parent chain, putting each name in front. The result starts with the URI string
     * of the highest reachable document, e.g. [rootUri, Docs, a.txt]. A document with no parent
     * gives just its own URI.
     */
    public static ArrayList<String> getPathSegments(DocumentFile item) {
        ArrayList<String> names = new ArrayList<String>();
        while (true) {
            DocumentFile parent = item.getParentFile();
            if (parent == null) {
                break;
            }
            names.add(0, item.getName());
            item = parent;
        }
        String uriString = item.getUri().toString();
        names.add(0, uriString);
        return names;
    }

    /**
     * Opens both streams before copying; if the output can't be opened, the already open input is
     * closed before returning false.
     */
    public static boolean copyFileContents(Context context, DocumentFile src, DocumentFile dst) {
        InputStream input;
        try {
            input = context.getContentResolver().openInputStream(src.getUri());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        OutputStream output;
        try {
            output = context.getContentResolver().openOutputStream(dst.getUri(), "wt");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            try {
                input.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            return false;
        }
        BufferedInputStream bis = new BufferedInputStream(input);
        BufferedOutputStream bos = new BufferedOutputStream(output);
        try {
            // Copies one byte at a time through the buffered wrappers; the flush pushes the last
            // buffered bytes out before true is reported.
            while (true) {
                int c = bis.read();
                if (c == -1) {
                    break;
                }
                bos.write(c);
            }
            bos.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                bis.close();
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies the same three checks as writeNamedFile. It returns an existing directory with that
     * name, returns null if a file already holds the name, and otherwise returns the newly created
     * directory or null.
     */
    public static DocumentFile findOrCreateFolder(Context context, DocumentFile parent, String childName) {
        if (!isExternalStorageAuthority(parent)) {
            return null;
        }
        if (!parent.isDirectory()) {
            return null;
        }
        if (!parent.canWrite()) {
            return null;
        }
        DocumentFile folder = parent.findFile(childName);
        if (folder != null) {
            if (folder.isDirectory()) {
                return folder;
            } else {
                return null;
            }
        }
        DocumentFile result = parent.createDirectory(childName);
        if (result != null) {
            return result;
        }
        return null;
    }

    private static void openRemovableVolumeAccess(Activity activity) {
        StorageManager sm = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
        StorageVolume externalVolume = null;
        // Each non-primary volume overwrites the last one found, so the last one listed is used;
        // with none, no intent is sent.
        for (StorageVolume volume : sm.getStorageVolumes()) {
            if (!volume.isPrimary()) {
                externalVolume = volume;
            }
        }
        if (externalVolume != null) {
            // A null directory asks for access to the whole volume. From Android 10 that request
            // is gone, and the tree picker opened on the volume takes its place.
            Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? externalVolume.createOpenDocumentTreeIntent() : externalVolume.createAccessIntent(null);
            // Request code 3001 is what the activity's result handler waits for.
            activity.startActivityForResult(intent, 3001);
        }
    }
}
