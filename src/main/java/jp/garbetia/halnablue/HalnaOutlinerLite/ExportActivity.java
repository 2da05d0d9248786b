/*
 * Adds export options to the file selection screen: a footer with file type, encoding and
 * line-feed spinners whose last choices are restored from Settings. On OK it resolves a filename
 * in either an internal directory or a removable document tree and returns directory, name and
 * option codes as the activity result. The Text type (code 0) first opens a dialog for indent and
 * word-wrap options. Choices are written back to Settings only when an export is confirmed.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.io.File;

import androidx.documentfile.provider.DocumentFile;
import jp.garbetia.halnablue.HalnaOutlinerLite.format.ExportFormat;

public class ExportActivity extends FileSelectActivity {

	/**
	 * Created in onExtraSetup; every method that reads a spinner depends on that having run first.
	 */
	private Spinner fileTypeSpinner,
					encodingSpinner,
					linefeedSpinner;

	/**
	 * Maps file-type spinner position to code: positions 0 to 4 give 4 (Treepad), 2 (OPML1), 3
	 * (OPML2), 1 (WzMemo) and 0 (Text), per saveSelections. The order must match the items of
	 * R.array.export_FileType.
	 */
	private final int[] fileTypeValues = {4, 2, 3, 1, 0};

	/**
	 * Maps line-feed spinner position to a stored code: positions 0, 1 and 2 give 0, 2 and 1, in
	 * the order of R.array.export_Linefeed.
	 */
	private final int[] linefeedValues = {
		0,
		2,
		1
	};

	/**
	 * Set by the file-type spinner listener. While it is null, no extension is appended to typed
	 * names.
	 */
	private String extension;
	/**
	 * Indexed by file-type spinner position, so it must list extensions in the same order as the
	 * file-type items.
	 */
	private String[] extensions;

	/**
	 * Reverse lookup of fileTypeValues. For example, code 3 gives position 2. An unknown code
	 * falls back to position 0, which is Treepad.
	 */
	private int fileTypeIndex(int type) {
		int idx = 0;
		for (idx = 0; idx < fileTypeValues.length; idx++) {
			if (type == fileTypeValues[idx]) return idx;
		}
		return 0;
	}

	// Position of the given encoding in the encoding spinner, or -1
	private int findEncodingIndex(String encoding) {
		// Matching is exact and case-sensitive against each adapter item's toString.
		for (int e = 0; e < encodingSpinner.getCount(); e++) {
			if (encoding.equals(encodingSpinner.getAdapter().getItem(e).toString())) {
				return e;
			}
		}
		return -1;
	}

	private void restoreSelections() {
		final Settings settings = new Settings(this);
		ExportFormat exportType = settings.getExportType();
		// Nothing stored means Treepad.
		if (exportType == null) { exportType = ExportFormat.Treepad; }
		int fileType = 4;
		// Enum to code, then code to position. Text and any other unlisted value take the default
		// code 0, which fileTypeIndex turns into position 4.
		switch (exportType) {
		  case WzMemo:
			fileType = 1;
		  break;
		  case OPML1:
			fileType = 2;
		  break;
		  case OPML2:
			fileType = 3;
		  break;
		  case Treepad:
			fileType = 4;
		  break;
		  default:
			fileType = 0;
		}
		fileType = fileTypeIndex(fileType);
		fileTypeSpinner.setSelection(fileType);

		String encoding = settings.getExportEncoding();
		int codeIdx = 0;
		// A missing encoding, or one not in the list, selects the first entry.
		if (encoding != null) codeIdx = findEncodingIndex(encoding);
		else codeIdx = 0;
		if (codeIdx < 0) codeIdx = 0;
		encodingSpinner.setSelection(codeIdx);

		int linefeed = settings.getExportLinefeed();
		// Negative codes are clamped to 0 before lookup. A code absent from linefeedValues also
		// falls back to position 0.
		if (linefeed < 0) linefeed = 0;
		linefeed = findLinefeedIndex(linefeed);
		if (linefeed < 0) linefeed = 0;
		linefeedSpinner.setSelection(linefeed);

	}

	private int findLinefeedIndex(int linefeed) {
		for (int i = 0; i < linefeedValues.length; i++) {
			if (linefeed == linefeedValues[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Reverses restoreSelections (position to code to enum), so a save followed by a restore gives
	 * the same positions. Every code in fileTypeValues has a case, so the default branch leaves
	 * Treepad only for codes outside that table.
	 */
	private void saveSelections() {
		final Settings settings = new Settings(this);
		int fileType = fileTypeValues[fileTypeSpinner.getSelectedItemPosition()];
		ExportFormat format = ExportFormat.Treepad;
		switch (fileType) {
		  case 0:
			format = ExportFormat.Text;
		  break;
		  case 1:
			format = ExportFormat.WzMemo;
		  break;
		  case 2:
			format = ExportFormat.OPML1;
		  break;
		  case 3:
			format = ExportFormat.OPML2;
		  break;
		  case 4:
			format = ExportFormat.Treepad;
		  break;
		  default:
		}
		settings.setExportType(format);
		// Encoding is stored as its display string, which is what findEncodingIndex matches on
		// later.
		settings.setExportEncoding(encodingSpinner.getSelectedItem().toString());
		settings.setExportLinefeed(linefeedValues[linefeedSpinner.getSelectedItemPosition()]);
	}

	/**
	 * Internal-mode adapter items are File objects; clicking one only copies its name into the
	 * field, and exporting waits for OK.
	 */
	@Override
	protected void onFileClicked(int position) {
		filenameEdit.setText(((File)fileList.getAdapter().getItem(position)).getName());
	}

	/**
	 * Removable-mode adapter items are DocumentItem wrappers.
	 */
	@Override
	protected void onDocumentClicked(int position) {
		DocumentFile document = ((DocumentItem)fileList.getAdapter().getItem(position)).getDocument();
		filenameEdit.setText(document.getName());
	}

	/**
	 * Storage modes other than Internal and Removable do nothing.
	 */
	@Override
	protected void onOkClicked() {
		switch (storageMode) {
		  case Internal:
			chooseFile();
		  break;
		  case Removable:
			chooseDocument();
		  break;
		  default:
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The caller may prefill the name through the default_filename string extra.
		Intent intent = getIntent();
		String defaultFilename = intent.getStringExtra("default_filename");
		if (defaultFilename != null) {
			filenameEdit.setText(defaultFilename);
		}

		// Activity title
		setTitle(R.string.export_ActivityTitle);
	}

	/**
	 * Extras added here go into the same Intent already passed to setResult, and finish runs only
	 * after they are added.
	 */
	private void showExportDialog(final Intent intent) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int width = metrics.widthPixels;

		Settings settings = new Settings(this);
		int mojiLimit = settings.getWordwrapLength();
		// A stored length below 30 is shown as 30, e.g. 12 displays as 30.
		if (mojiLimit < 30) mojiLimit = 30;
		boolean indent = settings.isIndent();
		boolean wrap = settings.isWordwrap();

		final Dialog dialog = new Dialog(this);
		View v = LayoutInflater.from(this).inflate(R.layout.dialog_export_text, null);
		final EditText editText_mojisu = (EditText)v.findViewById(R.id.export_editText_mojisu);
		final CheckBox checkBox_indent = (CheckBox)v.findViewById(R.id.export_checkBox_indent),
					   checkBox_wrap = (CheckBox)v.findViewById(R.id.export_checkBox_wordWrap);
		final LinearLayout layout_mojisu = (LinearLayout)v.findViewById(R.id.export_layout_mojisu);
		Button okButton = (Button)v.findViewById(R.id.export_button_ok);
		Button cancelButton = (Button)v.findViewById(R.id.export_button_cancel);

		// The length row is enabled only while wrap is checked.
		layout_mojisu.setEnabled(wrap);
		checkBox_wrap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				layout_mojisu.setEnabled(buttonView.isChecked());
			}
		});
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Settings settings = new Settings(ExportActivity.this);
				boolean indentChecked = checkBox_indent.isChecked();
				boolean wrapChecked = checkBox_wrap.isChecked();
				// Any parsed value below 30 is raised to 30 before it is saved.
				int mojisu = StringUtils.parseIntOrZero(editText_mojisu.getText().toString(), null);
				if (mojisu < 30) mojisu = 30;
				settings.setWordwrapLength(mojisu);
				settings.setIndent(indentChecked);
				settings.setWordwrap(wrapChecked);
				intent.putExtra("indent", indentChecked);
				// Settings keep the length even with wrap off, but the caller receives -1 instead
				// of a length.
				if (!wrapChecked) {
					mojisu = -1;
				}
				intent.putExtra("wordwrap_length", mojisu);
				dialog.dismiss();

				// The spinner choices are saved here rather than in returnFile because the Text
				// path finishes only from this button.
				saveSelections();
				finish();
			}
		});
		// Cancel only closes the dialog, leaving the export screen open.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		editText_mojisu.setText(Integer.toString(mojiLimit));
		checkBox_indent.setChecked(indent);
		checkBox_wrap.setChecked(wrap);

		dialog.setTitle(R.string.export_dialog_text_title);
		dialog.setContentView(v);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// The dialog is 80% of the screen width, e.g. 1080 px becomes 864 px.
		params.width = (int)(width * 0.8d);
		dialog.getWindow().setAttributes(params);
		dialog.show();
	}

	/**
	 * Internal-storage OK path. An empty name aborts silently. A name with no dot gets the
	 * selected extension: with extension "x", "notes" becomes "notes.x", while "my.notes" is left
	 * as is.
	 */
	private void chooseFile() {
		String filename = filenameEdit.getText().toString();
		if (filename.length() == 0) return;

		if (filename.indexOf(".") < 0 && extension != null) {
			filename += "." + extension;
		}

		// The path is joined from currentPath and the name; an existing file triggers an overwrite
		// confirmation.
		String path = currentPath + "/" + filename;
		File file = new File(path);
		if (file.exists()) {
			// A final copy is needed so the anonymous listener can capture the adjusted name.
			final String f = filename;
			String message = String.format(getString(R.string.file_message_already_exists), filename);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name);
			builder.setMessage(message);
			builder.setPositiveButton(getString(R.string.file_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					returnFile(f);
				}
			});
			// "No" does nothing, so the user can edit the name and try again.
			builder.setNegativeButton(getString(R.string.file_no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { }
			});
			builder.show();
		} else {
			returnFile(filename);
		}
	}

	/**
	 * Builds the result extras: the directory path, the filename, the file-type code, the
	 * line-feed code and the encoding name.
	 */
	private void returnFile(String filename) {
		Intent intent = new Intent();
		intent.putExtra("directory", currentPath);
		intent.putExtra("filename", filename);
		int filetype = fileTypeValues[fileTypeSpinner.getSelectedItemPosition()];
		intent.putExtra("filetype", filetype);
		int linefeedid = linefeedValues[linefeedSpinner.getSelectedItemPosition()];
		intent.putExtra("linefeed", linefeedid);
		String encoding = encodingSpinner.getSelectedItem().toString();
		intent.putExtra("encoding", encoding);
		// The result is set before branching, so the Text path carries it while the dialog is
		// open.
		setResult(RESULT_OK, intent);
		if (filetype == 0) {
			showExportDialog(intent);
		} else {
			saveSelections();
			finish();
		}
	}

	/**
	 * Removable-storage OK path, with the same empty-name and extension rules as chooseFile.
	 * Existence is checked through rootDocument.findFile, and this dialog has no title.
	 */
	private void chooseDocument() {
		String filename = filenameEdit.getText().toString();
		if (filename.length() == 0) return;

		if (filename.indexOf(".") < 0 && extension != null) {
			filename += "." + extension;
		}

		if (rootDocument.findFile(filename) != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final String f = filename;
			String message = String.format(getString(R.string.file_message_already_exists), filename);
			builder.setMessage(message);
			builder.setPositiveButton(getString(R.string.file_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					returnDocument(f);
				}
			});
			builder.setNegativeButton(getString(R.string.file_no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { }
			});
			builder.show();
		} else {
			returnDocument(filename);
		}
	}

	/**
	 * Same extras as returnFile, except that directory holds the document tree's Uri string
	 * instead of a filesystem path.
	 */
	private void returnDocument(String filename) {
		Intent intent = new Intent();
		intent.putExtra("directory", rootDocument.getUri().toString());
		intent.putExtra("filename", filename);
		int filetype = fileTypeValues[fileTypeSpinner.getSelectedItemPosition()];
		intent.putExtra("filetype", filetype);
		int linefeedid = linefeedValues[linefeedSpinner.getSelectedItemPosition()];
		intent.putExtra("linefeed", linefeedid);
		String encoding = encodingSpinner.getSelectedItem().toString();
		intent.putExtra("encoding", encoding);
		setResult(RESULT_OK, intent);
		if (filetype == 0) {
			showExportDialog(intent);
		} else {
			saveSelections();
			finish();
		}
	}

	/**
	 * Hides the backup list and inflates the export footer into footerContainer. It then builds
	 * the three spinners with one shared text size and calls restoreSelections last, once all
	 * three exist.
	 */
	@Override
	protected void onExtraSetup() {
		backupFilesContainer.setVisibility(View.GONE);
		View layout = LayoutInflater.from(this)
			.inflate(R.layout.additional_file_export, footerContainer);
		footerContainer.setVisibility(View.VISIBLE);

		Resources res = getResources();
		// The integer resource is converted through dpToSp before use as the adapter text size.
		int textSize = res.getInteger(R.integer.export_spinner_text_size);

		extensions = res.getStringArray(R.array.export_filetype_extension);

		fileTypeSpinner = (Spinner)layout.findViewById(R.id.export_spinnerFileType);
		StringListAdapter fileTypeAdapter = new StringListAdapter(this);
		fileTypeAdapter.setItems(res.getStringArray(R.array.export_FileType));
		fileTypeAdapter.setTextSize(StringUtils.dpToSp(this, textSize));
		fileTypeSpinner.setAdapter(fileTypeAdapter);
		// Keeps extension in step with the selected file type, indexing extensions by the same
		// spinner position.
		fileTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				extension = extensions[position];
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});

		encodingSpinner = (Spinner)layout.findViewById(R.id.export_spinnerEncode);
		StringListAdapter encodingAdapter = new StringListAdapter(this);
		encodingAdapter.setItems(res.getStringArray(R.array.support_encodings));
		encodingAdapter.setTextSize(StringUtils.dpToSp(this, textSize));
		encodingSpinner.setAdapter(encodingAdapter);

		linefeedSpinner = (Spinner)layout.findViewById(R.id.export_spinnerLinefeed);
		StringListAdapter linefeedAdapter = new StringListAdapter(this);
		linefeedAdapter.setItems(res.getStringArray(R.array.export_Linefeed));
		linefeedAdapter.setTextSize(StringUtils.dpToSp(this, textSize));
		linefeedSpinner.setAdapter(linefeedAdapter);

		restoreSelections();
	}

}
