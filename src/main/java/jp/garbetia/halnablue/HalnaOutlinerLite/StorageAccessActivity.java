/*
 * Base activity for reading and writing DocumentFiles on removable storage. When the target is
 * already covered by access, the work runs at once and the callback fires before the method
 * returns. Otherwise the work is queued and the user is asked for tree access a single time,
 * however many actions are waiting. When the result arrives, a granted tree is persisted and every
 * queued action runs; a refusal also runs every action, with null. The queue is then emptied and
 * the request flag reset, so a later call can ask again.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;
import java.util.List;

public abstract class StorageAccessActivity extends AppCompatActivity {
    /**
     * Work waiting for the tree grant; filled by the *Async methods and requestFolderAccess,
     * drained in onActivityResult.
     */
    private List<PendingAction> pendingActions = new ArrayList<>();
    /**
     * True from the request until its result arrives, so more actions queued in between share one
     * picker.
     */
    private boolean storageRequested = false;

    public void writeNamedFileAsync(final DocumentFile folder, final String name, final byte[] data,
                                    final WriteCallback callback) {
        if (DocumentAccessUtils.hasPersistedAccess(this, folder)) {
            DocumentFile result = DocumentAccessUtils.writeNamedFile(this, folder, name, data);
            if (callback != null) {
                callback.onFileResult(result);
            }
        } else {
            pendingActions.add(new PendingAction() {
                @Override
                public void onResult(DocumentFile folderResult) {
                    DocumentFile result = DocumentAccessUtils.writeNamedFile(StorageAccessActivity.this, folder, name, data);
                    if (callback != null) {
                        callback.onFileResult(result);
                    }
                }
            });
            ensureStorageAccess();
        }
    }

    public void writeFileBytesAsync(final DocumentFile srcFile, final byte[] data,
                                    final WriteCallback callback) {
        if (DocumentAccessUtils.hasPersistedAccess(this, srcFile)) {
            DocumentFile result = DocumentAccessUtils.writeFileBytes(this, srcFile, data);
            if (callback != null) {
                callback.onFileResult(result);
            }
        } else {
            pendingActions.add(new PendingAction() {
                @Override
                public void onResult(DocumentFile folderResult) {
                    DocumentFile result = DocumentAccessUtils.writeFileBytes(StorageAccessActivity.this, srcFile, data);
                    if (callback != null) {
                        callback.onFileResult(result);
                    }
                }
            });
            ensureStorageAccess();
        }
    }

    public void readFileAsync(final DocumentFile srcFile, final ReadCallback callback) {
        if (DocumentAccessUtils.hasPersistedAccess(this, srcFile)) {
            byte[] data = DocumentAccessUtils.readAllBytes(this, srcFile);
            if (callback != null) {
                callback.onBytesRead(srcFile, data);
            }
        } else {
            pendingActions.add(new PendingAction() {
                @Override
                public void onResult(DocumentFile folderResult) {
                    byte[] data = DocumentAccessUtils.readAllBytes(StorageAccessActivity.this, srcFile);
                    if (callback != null) {
                        callback.onBytesRead(srcFile, data);
                    }
                }
            });
            ensureStorageAccess();
        }
    }

    public void requestFolderAccess(final FolderCallback callback) {
        if (!DocumentAccessUtils.hasRemovableStorage(this)) {
            // Without removable storage the callback gets null at once and no access is requested.
            callback.onFolderResult(null);
            return;
        }

        // An existing readable persisted grant is reused without prompting the user.
        DocumentFile result = DocumentAccessUtils.findAccessibleRoot(this);
        if (result != null) {
            callback.onFolderResult(result);
        } else {
            pendingActions.add(new PendingAction() {
                @Override
                public void onResult(DocumentFile folderResult) {
                    DocumentFile result = DocumentAccessUtils.findAccessibleRoot(StorageAccessActivity.this);
                    if (callback != null) {
                        callback.onFolderResult(result);
                    }
                }
            });
            ensureStorageAccess();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 3001:
                    // The grant is persisted before the actions run, so the operations they retry
                    // can use it.
                    DocumentAccessUtils.takeUriPermission(getApplicationContext(), data);
                    for (PendingAction action : pendingActions) {
                        // Every action receives the tree the user chose.
                        DocumentFile item = DocumentFile.fromTreeUri(this, data.getData());
                        action.onResult(item);
                    }
                    break;
            }
        } else {
            if (requestCode == 3001) {
                // On refusal or cancel each action still runs with null; the queued reads and
                // writes ignore that argument and retry their own file.
                for (PendingAction action : pendingActions) {
                    action.onResult(null);
                }
            }
        }
        // Runs after every result, whatever its request code, so any result empties the queue and
        // allows a new request.
        pendingActions.clear();
        storageRequested = false;
    }

    /**
     * Only the first waiting action triggers a request; the flag stays true until a result
     * arrives.
     */
    private void ensureStorageAccess() {
        if (!storageRequested) {
            DocumentAccessUtils.requestTreeAccess(this);
            storageRequested = true;
        }
    }

    public interface ReadCallback {
        /**
         * data is null when the read failed.
         */
        void onBytesRead(DocumentFile file, byte[] data);
    }

    public interface WriteCallback {
        /**
         * file is null when the write failed.
         */
        void onFileResult(DocumentFile file);
    }

    public interface FolderCallback {
        /**
         * folder is null when there is no removable storage or no readable grant.
         */
        void onFolderResult(DocumentFile folder);
    }

    private interface PendingAction {
        /**
         * Receives the chosen tree, or null when access was refused.
         */
        void onResult(DocumentFile folder);
    }
}
