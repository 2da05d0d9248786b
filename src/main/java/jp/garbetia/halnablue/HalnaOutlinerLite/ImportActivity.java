/*
 * Turns the inherited file picker into an import chooser by adding two spinners to the footer, one
 * for file type and one for text encoding. Choosing a file type narrows the listing to that type's
 * extension and refreshes it. Clicking a file or document returns an OK result with the path or
 * URI under "filename", a numeric type code under "filetype" and, unless auto-detect is selected,
 * the encoding label under "encoding". Both choices are then stored in Settings and the activity
 * finishes. The stored choices are put back into the spinners when the footer is set up.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.garbetia.halnablue.HalnaOutlinerLite.format.ImportFormat;

public class ImportActivity extends FileSelectActivity {
    private Spinner fileTypeSpinner;
    private Spinner encodingSpinner;

    private String[] fileTypeExtensions;

    // Spinner position -> file type code
    // (0: WzMemo, 1: Bonsai, 2: OPML1, 3: OPML2, 4: Treepad)
    private final int[] fileTypeCodes = {4, 2, 3, 0, 1};

    /**
     * Position 0 is the auto-detect entry, so no encoding extra is sent for it. The type code
     * comes from the spinner position through fileTypeCodes, e.g. position 1 sends 2.
     */
    private void addResultExtras(Intent intent) {
        if (encodingSpinner.getSelectedItemPosition() > 0) {
            intent.putExtra("encoding", encodingSpinner.getSelectedItem().toString());
        }
        intent.putExtra("filetype", fileTypeCodes[fileTypeSpinner.getSelectedItemPosition()]);
    }

    /**
     * Inverse of fileTypeCodes; an unknown code selects position 0.
     */
    private int findFileTypeIndex(int fileType) {
        for (int i = 0; i < fileTypeCodes.length; i++) {
            if (fileType == fileTypeCodes[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Exact match against the displayed labels, or -1 when none matches.
     */
    private int findEncodingIndex(String ident) {
        for (int i = 0; i < encodingSpinner.getCount(); i++) {
            String label = encodingSpinner.getAdapter().getItem(i).toString();
            if (ident.equals(label)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A missing import type falls back to Treepad. The enum is turned into its code and then into
     * a spinner position, e.g. OPML1 gives code 2 and position 1. A missing or unmatched encoding
     * selects auto-detect at position 0.
     */
    private void restoreSelections() {
        Settings settings = new Settings(this);

        ImportFormat importFormat = settings.getImportType();
        if (importFormat == null) {
            importFormat = ImportFormat.Treepad;
        }
        int fileType;
        switch (importFormat) {
            case WzMemo:   fileType = 0; break;
            case Bonsai:   fileType = 1; break;
            case OPML1:    fileType = 2; break;
            case OPML2:    fileType = 3; break;
            case Treepad:  fileType = 4; break;
            default:       fileType = 0; break;
        }
        fileTypeSpinner.setSelection(findFileTypeIndex(fileType));

        String encident = settings.getImportEncoding();
        int pos = 0;
        if (encident != null) {
            pos = findEncodingIndex(encident);
        }
        encodingSpinner.setSelection(pos >= 0 ? pos : 0);
    }

    /**
     * Reverse of restoreSelections: code 4 and any unlisted code map to Treepad, and auto-detect
     * is saved as "AUTO_DETECT".
     */
    private void saveSelections() {
        Settings settings = new Settings(this);

        ImportFormat format;
        switch (fileTypeCodes[fileTypeSpinner.getSelectedItemPosition()]) {
            case 0:  format = ImportFormat.WzMemo; break;
            case 1:  format = ImportFormat.Bonsai; break;
            case 2:  format = ImportFormat.OPML1; break;
            case 3:  format = ImportFormat.OPML2; break;
            default: format = ImportFormat.Treepad; break;
        }
        settings.setImportType(format);

        String encident = "AUTO_DETECT";
        if (encodingSpinner.getSelectedItemPosition() > 0) {
            encident = encodingSpinner.getSelectedItem().toString();
        }
        settings.setImportEncoding(encident);
    }

    /**
     * The path comes from the adapter item at the clicked position. Extras are filled and the
     * result set before the selections are saved and the activity finishes.
     */
    @Override
    protected void onFileClicked(int position) {
        Intent intent = new Intent();
        File file = (File) fileList.getAdapter().getItem(position);
        intent.putExtra("filename", file.getPath());
        addResultExtras(intent);
        setResult(RESULT_OK, intent);
        saveSelections();
        finish();
    }

    /**
     * The Intent carries the document's URI string instead of a file path. A null document leaves
     * the activity open with no result set.
     */
    @Override
    protected void onDocumentClicked(int position) {
        Intent intent = new Intent();
        androidx.documentfile.provider.DocumentFile docFile = getDocumentAt(position);
        if (docFile == null) {
            return;
        }
        intent.putExtra("filename", docFile.getUri().toString());
        addResultExtras(intent);
        setResult(RESULT_OK, intent);
        saveSelections();
        finish();
    }

    @Override
    protected boolean isBackupIncluded() {
        return includeBackupCheckBox.isChecked();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.import_ActivityTitle);
    }

    @Override
    protected void onExtraSetup() {
        // Hides the inherited backup list, file name field, and OK and new-folder buttons, so an
        // entry is chosen by clicking it in the list.
        backupFilesContainer.setVisibility(View.GONE);
        findViewById(R.id.layoutFilename).setVisibility(View.GONE);
        findViewById(R.id.filelist_buttonOk).setVisibility(View.GONE);
        findViewById(R.id.filelist_buttonMakeDirectory).setVisibility(View.GONE);

        // Inflating with a parent attaches the layout to footerContainer and returns
        // footerContainer itself, so the spinners are looked up inside it.
        View importFileTypeView = LayoutInflater.from(this).inflate(R.layout.additional_file_import, footerContainer);
        footerContainer.setVisibility(View.VISIBLE);

        encodingSpinner = (Spinner) importFileTypeView.findViewById(R.id.import_spinnerEncode);
        StringListAdapter adapter = new StringListAdapter(this);
        adapter.setTextSize(StringUtils.dpToSp(this, 16));
        // The auto-detect label goes first, which is why position 0 means auto-detect everywhere
        // else in this class.
        List<String> list = new ArrayList<String>();
        list.add(getString(R.string.label_autodetect));
        list.addAll(Arrays.asList(getResources().getStringArray(R.array.support_encodings)));
        adapter.setItems(list);
        encodingSpinner.setAdapter(adapter);

        // Extensions are indexed by spinner position, so this array must follow the same order as
        // import_FileType.
        fileTypeExtensions = getResources().getStringArray(R.array.import_file_type_extension);
        fileTypeSpinner = (Spinner) importFileTypeView.findViewById(R.id.import_spinnerFileType);
        StringListAdapter adapter2 = new StringListAdapter(this);
        adapter2.setTextSize(StringUtils.dpToSp(this, 16));
        adapter2.setItems(getResources().getStringArray(R.array.import_FileType));
        fileTypeSpinner.setAdapter(adapter2);

        fileTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The filter holds only the selected type's extension, and the list is reloaded
                // with it.
                filterExtensions = new String[]{fileTypeExtensions[position]};
                refreshList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Runs after both adapters and the listener are in place, since it selects positions in
        // both spinners.
        restoreSelections();
    }
}
