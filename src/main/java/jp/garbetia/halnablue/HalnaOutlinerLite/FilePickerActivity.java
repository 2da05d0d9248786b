/*
 * Selects an existing file or document by tapping it; the filename field, OK and make-directory
 * buttons are hidden. A tap in internal mode returns the File's path, and in removable mode the
 * document's Uri string. In both cases the value goes under the filename extra with RESULT_OK, and
 * the activity finishes.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.content.Intent;
import android.view.View;

import java.io.File;

import androidx.documentfile.provider.DocumentFile;

public class FilePickerActivity extends FileSelectActivity {

	@Override
	protected void onFileClicked(int position) {
		Intent intent = new Intent();
		intent.putExtra("filename", ((File)fileList.getAdapter().getItem(position)).getPath());
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onDocumentClicked(int position) {
		Intent intent = new Intent();
		DocumentFile document = getDocumentAt(position);
		// With no document at that position the screen stays open and no result is set.
		if (document == null) return;
		intent.putExtra("filename", document.getUri().toString());
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Passes the current include-backup checkbox state to the base class.
	 */
	@Override
	protected boolean isBackupIncluded() {
		return includeBackupCheckBox.isChecked();
	}

	@Override
	protected void onExtraSetup() {
		findViewById(R.id.layoutFilename).setVisibility(View.GONE);
		findViewById(R.id.filelist_buttonOk).setVisibility(View.GONE);
		findViewById(R.id.filelist_buttonMakeDirectory).setVisibility(View.GONE);
	}

}
