/*
 * Acts as the save-target picker on the shared file-select screen. Tapping a listed entry copies
 * its name into the filename box, and OK turns the typed name into a result for the caller. In
 * Internal mode the name is checked as a java.io.File under currentPath; in Removable mode it is
 * looked up among the children of rootDocument. Both branches add the default extension to names
 * without a dot and ask before reusing an existing name. Both then return "directory" and
 * "filename" extras with RESULT_OK and finish.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.io.File;

import androidx.documentfile.provider.DocumentFile;

public class FileSaveActivity extends FileSelectActivity {

    @Override
    protected void onFileClicked(int position) {
        // In Internal mode the adapter items are File objects, so the cast only holds for that
        // mode.
        filenameEdit.setText(((File)fileList.getAdapter().getItem(position)).getName());
    }

    @Override
    protected void onDocumentClicked(int position) {
        // In Removable mode the adapter items are DocumentItem wrappers, and the name comes from
        // the wrapped DocumentFile.
        DocumentFile fileItem = ((DocumentItem)fileList.getAdapter().getItem(position)).getDocument();
        filenameEdit.setText(fileItem.getName());
    }

    @Override
    protected void onOkClicked() {
        // Only Internal and Removable lead to a result; any other mode leaves the screen open.
        switch (storageMode) {
            case Internal:
                chooseFile();
                break;
            case Removable:
                chooseDocument();
                break;
        }
    }

    /**
     * Added to names typed without a dot; null when the launching intent has no
     * "default_extension" extra, and then names are used exactly as typed.
     */
    private String defaultExtension;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 拡張子の設定
        Intent intent = getIntent();
        // The extras are read after super.onCreate has run, and a missing extra yields null.
        defaultExtension = intent.getStringExtra("default_extension");

        // デフォルトのファイル名
        String default_filename = intent.getStringExtra("default_filename");
        if (default_filename != null) {
            // The name box is prefilled only when the caller supplied a default name.
            filenameEdit.setText(default_filename);
        }
    }

    @Override
    protected void onExtraSetup() {
        // The backup file list has no role when saving, so it is hidden.
        backupFilesContainer.setVisibility(View.GONE);
    }

    private void chooseFile() {
        String value  = filenameEdit.getText().toString();
        // An empty name makes OK do nothing, and the screen stays open.
        if (value.length() == 0) {
            return;
        }

        // Any dot counts, so "notes" with extension "txt" becomes "notes.txt", while "notes.v2" is
        // kept as is.
        if (value.indexOf(".") < 0 && defaultExtension != null) {
            value = value + "." + defaultExtension;
        }

        final String filename = value;
        String path = currentPath + "/" + filename;
        File newDir = new File(path);

        // Any existing entry at that path, file or directory, needs confirmation; the result is
        // sent only if the user answers yes.
        if (newDir.exists()) {
            String message = String.format(
                    getString(R.string.file_message_already_exists), filename);
            AlertDialog.Builder bld = new AlertDialog.Builder(this);
            bld.setTitle(R.string.app_name);
            bld.setMessage(message);
            bld.setPositiveButton(getString(R.string.file_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.putExtra("directory", currentPath);
                    intent.putExtra("filename", filename);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            // Answering no just closes the dialog, so the user can edit the name.
            bld.setNegativeButton(getString(R.string.file_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            bld.show();
            // Returning here keeps the code below from finishing the activity before the user
            // answers.
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("directory", currentPath);
        intent.putExtra("filename", filename);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void chooseDocument() {
        String value  = filenameEdit.getText().toString();
        if (value.length() == 0) {
            return;
        }

        if (value.indexOf(".") < 0 && defaultExtension != null) {
            value = value + "." + defaultExtension;
        }
        final String filename = value;

        // findFile matches the name only among the direct children of rootDocument.
        DocumentFile newFile = rootDocument.findFile(filename);
        if (newFile != null) {
            String message = String.format(
                    getString(R.string.file_message_already_exists), filename);
            AlertDialog.Builder bld = new AlertDialog.Builder(this);
            bld.setMessage(message);
            bld.setPositiveButton(getString(R.string.file_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    // In this mode "directory" carries the tree document's URI string, not a
                    // filesystem path.
                    intent.putExtra("directory", rootDocument.getUri().toString());
                    intent.putExtra("filename", filename);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            bld.setNegativeButton(getString(R.string.file_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            bld.show();
        }
        else {
            Intent intent = new Intent();
            intent.putExtra("directory", rootDocument.getUri().toString());
            intent.putExtra("filename", filename);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
