/*
 * Lets the user browse folders and pick files, either on the file system below the external
 * storage directory or inside a DocumentFile tree on removable storage, and hands file clicks to
 * subclasses. storageMode picks the backing: Internal works on java.io.File paths held in
 * currentPath, Removable on the DocumentFile held in rootDocument. Navigation flows from
 * navigateTo through showInternalStorage or showRemovableStorage into navigateToPath, and every
 * reload goes through refreshList to loadFileList or loadDocumentList, which rebuild listAdapter.
 * onCreate binds every view and assigns rootPath and fileComparator before the first navigation,
 * but rootPath is set only after onExtraSetup has returned.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import androidx.documentfile.provider.DocumentFile;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public abstract class FileSelectActivity extends StorageAccessActivity implements View.OnClickListener {
    /**
     * Decides which backing the listing, item clicks, dir-up, folder creation and
     * onSaveInstanceState use.
     */
    protected enum StorageMode {
        Internal,
        Removable,
    }

    protected StorageMode storageMode = StorageMode.Internal;
    /**
     * Null until a folder grant has been obtained and again after revokePermission or a failed URI
     * navigation; loadDocumentList shows an empty list while it is null.
     */
    protected DocumentFile rootDocument;

    /**
     * Top of external storage, set in onCreate; it is the Home target and the fallback when
     * currentPath is not a directory.
     */
    protected String rootPath;
    /**
     * Left untouched while in Removable mode, so switching back to internal storage resumes here;
     * showInternalStorage seeds it with rootPath only when it is still null.
     */
    protected String currentPath;
    /**
     * Read from the "filter_extension" intent extra; matchesFilter prepends the dot itself, so
     * entries carry no leading dot, and null or empty lets every file through.
     */
    protected String filterExtensions[];
    /**
     * Holds File rows in Internal mode and DocumentItem rows in Removable mode; the click listener
     * casts by storageMode, so the adapter must always have been built for the current mode.
     */
    private ArrayAdapter<Object> listAdapter;

    protected ViewGroup backupFilesContainer;
    protected CheckBox includeBackupCheckBox;
    protected TextView dirText;
    protected Spinner storageSpinner;
    protected ListView fileList;
    protected ViewGroup filenameLayout;
    protected EditText filenameEdit;
    protected Button okButton;
    protected Button homeButton;
    protected Button dirUpButton;
    protected Button makeDirButton;
    protected FrameLayout footerContainer;

    /**
     * Entering a folder reloads the list in place, while a file row goes to the subclass hook with
     * its position in the sorted, filtered list.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            switch (storageMode) {
            case Internal:
                if (((File)listAdapter.getItem(position)).isDirectory()) {
                    currentPath = ((File)listAdapter.getItem(position)).getPath();
                    refreshList();
                } else {
                    onFileClicked(position);
                }
                break;
            case Removable:
                DocumentFile item = ((DocumentItem)listAdapter.getItem(position)).getDocument();
                if (item.isDirectory()) {
                    // rootDocument is the folder currently listed, not the top of the granted
                    // tree; opening a folder replaces it, and dir-up walks back through
                    // getParentFile().
                    rootDocument = item;
                    refreshList();
                } else {
                    onDocumentClicked(position);
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Assigned by createFileComparator during onCreate, before any navigation lists files.
     */
    private Comparator<Object> fileComparator;
    /**
     * Puts folders first, then orders by name ignoring case; e.g. folder "b" against file "A"
     * gives -65536 - 0 + 1 = -65535, so the folder comes first, while two folders cancel the
     * offset and the name decides.
     */
    private Comparator<Object> documentComparator = new Comparator<Object>() {
        @Override
        public int compare(Object o1, Object o2) {
            DocumentItem f1 = (DocumentItem) o1;
            DocumentItem f2 = (DocumentItem) o2;
            int compare = 0;
            compare += (f1.isDirectory() ? -65536 : 0)
                     - (f2.isDirectory() ? -65536 : 0);
            compare += f1.getName().compareToIgnoreCase(f2.getName());

            return compare;
        }
    };

    /**
     * Subclass hooks for file rows only: onDocumentClicked in Removable mode, onFileClicked in
     * Internal mode; getDocumentAt turns a Removable position back into its DocumentFile.
     */
    protected abstract void onDocumentClicked(int position);
    protected abstract void onFileClicked(int position);

    /**
     * Default OK handler, reached through onClick; it does nothing unless a subclass overrides it.
     */
    protected void onOkClicked() {
    }

    // Backup copies (.bak, .bN) also match while the backup checkbox is checked
    protected boolean matchesFilter(String fileName) {
        // With ext "txt", "a.TXT" always matches because matching ignores case, "a.txt.bak" and
        // "a.txt.b12" match only while backups are included, and "a.txt.bak2" never matches.
        if (filterExtensions != null && filterExtensions.length != 0) {
            if (isBackupIncluded()) {
                for (String ext : filterExtensions) {
                    if (Pattern.compile("\\." + ext + "$|\\." + ext + "\\.bak$|\\." + ext + "\\.b\\d+$",
                            Pattern.CASE_INSENSITIVE).matcher(fileName).find()) {
                        return true;
                    }
                }
                return false;
            }
            for (String ext : filterExtensions) {
                if (Pattern.compile("\\." + ext + "$", Pattern.CASE_INSENSITIVE).matcher(fileName).find()) {
                    return true;
                }
            }
            return false;
        }
        // No filter configured, so every file name is accepted.
        return true;
    }

    /**
     * Scales by screen density and truncates; 40 dp at density 2.625 gives 105 px.
     */
    private int dpToPx(float dp) {
        return (int)(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Clamps count into 0..length so substring cannot throw; ("/sdcard/", 1) gives "/" and an
     * empty source gives "".
     */
    private String lastNChars(String source, int count) {
        String result;

        if (count < 0) {
            count = 0;
        }
        if (count > source.length()) {
            count = source.length();
        }

        result = source.substring(source.length() - count, source.length());

        return result;
    }

    /**
     * Needs a StringListAdapter on the spinner. Every entry equal to value is selected, the last
     * one winning, and no match leaves the selection as it was; with fireEvent false the listener
     * is detached while setSelection runs and put back afterwards.
     */
    protected void selectSpinnerItem(Spinner spinner, String value, boolean fireEvent) {
        AdapterView.OnItemSelectedListener listener = null;
        StringListAdapter adapter;
        List<String> list;

        if (!fireEvent) {
            listener = spinner.getOnItemSelectedListener();
            spinner.setOnItemSelectedListener(null);
        }

        adapter = (StringListAdapter) spinner.getAdapter();
        list = adapter.getItems();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(value)) {
                spinner.setSelection(i, true);
            }
        }

        if (!fireEvent) {
            spinner.setOnItemSelectedListener(listener);
        }
    }

    /**
     * Turns dp into whole pixels, then divides by scaledDensity so the user's font scale is
     * cancelled out; 14 dp at density 2 and scaledDensity 2.6 gives 28 px, then 10.
     */
    private int dpToSp(int dp) {
        return (int)((int)(dp * getResources().getDisplayMetrics().density) / getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * The internal entry is always present and the removable entry only when DocumentAccessUtils
     * reports removable storage; the selection handler matches the shown text against the same
     * string resources, so both labels must differ.
     */
    private void setupStorageSpinner() {
        List<String> textList = new ArrayList<String>();
        int textSize;
        StringListAdapter adapter;

        textList.add(getString(R.string.file_storage_internal));
        if (DocumentAccessUtils.hasRemovableStorage(this)) {
            textList.add(getString(R.string.file_storage_sdcard));
        }
        textSize = getResources().getInteger(R.integer.export_spinner_text_size);

        adapter = new StringListAdapter(this);
        adapter.setTextSize(dpToSp(textSize));
        adapter.setItems(textList);
        storageSpinner.setAdapter(adapter);
        storageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selected = storageSpinner.getSelectedItem().toString();
                String internalStorage = getString(R.string.file_storage_internal);
                String removableStorage = getString(R.string.file_storage_sdcard);

                if (selected.equals(internalStorage)) {
                    showInternalStorage(null);
                } else if (selected.equals(removableStorage)) {
                    showRemovableStorage(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * getView reads the typed files array rather than the base adapter, so the array passed in
     * must really be a File[], as loadFileList supplies; the initial empty array is replaced in
     * the constructor.
     */
    private class FileListAdapter extends ArrayAdapter<Object> {
        LayoutInflater inflater;
        File[] files = new ArrayList<File>().toArray(new File[0]);

        @SuppressLint("ResourceType")
        public FileListAdapter(Context context, Object[] objects) {
            super(context, R.id.filelistItem_text, objects);
            files = (File[]) objects;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            TextView text;
            String name;

            if (convertView == null) {
                // Recycles convertView when the list offers one and inflates a fresh row
                // otherwise; folder names get a trailing "/".
                view = inflater.inflate(R.layout.file_item, null);
            } else {
                view = convertView;
            }

            text = (TextView) view.findViewById(R.id.filelistItem_text);

            name = files[position].getName();
            if (files[position].isDirectory()) {
                name += "/";
            }
            text.setText(name);

            return view;
        }
    }

    /**
     * The cast to DocumentItem[] holds because loadDocumentList converts its List<Object> with
     * toArray(new DocumentItem[0]).
     */
    private class DocumentListAdapter extends ArrayAdapter<Object> {
        LayoutInflater inflater;
        DocumentItem items[];

        @SuppressLint("ResourceType")
        public DocumentListAdapter(Context context, Object[] objects) {
            super(context, R.id.filelistItem_text, objects);
            items = (DocumentItem[])objects;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            TextView text;
            String name;

            if (convertView == null) {
                view = inflater.inflate(R.layout.file_item, null);
            } else {
                view = convertView;
            }

            text = (TextView) view.findViewById(R.id.filelistItem_text);

            name = items[position].getName();
            if (items[position].isDirectory()) {
                name += "/";
            }
            text.setText(name);

            return view;
        }
    }

    /**
     * A leading dot hides the entry in both modes, folders included.
     */
    private boolean isHidden(String fileName) {
        return fileName.startsWith(".");
    }

    /**
     * Caches name, folder flag and children of one DocumentFile, so sorting, which reads them many
     * times per row, asks the document only once each.
     */
    protected class DocumentItem {
        private DocumentFile document;
        private DocumentItem[] childItems;
        private String cachedName;
        /**
         * Boxed so null can mean not read yet; a name the document reports as null is asked for
         * again on every call.
         */
        private Boolean cachedIsDirectory;

        public DocumentItem(DocumentFile item) {
            document = item;
        }

        public DocumentFile getDocument() {
            return document;
        }

        public String getName() {
            if (cachedName == null) {
                cachedName = document.getName();
            }

            return cachedName;
        }

        public boolean isDirectory() {
            if (cachedIsDirectory == null) {
                cachedIsDirectory = document.isDirectory();
            }

            return cachedIsDirectory;
        }

        /**
         * Lists the folder once and keeps the result, so later changes are not seen through this
         * item; loadDocumentList builds a new DocumentItem on each load to read fresh contents.
         */
        public DocumentItem[] getChildren() {
            if (childItems == null) {
                DocumentFile[] files = document.listFiles();
                childItems = new DocumentItem[files.length];

                for (int i = 0; i < files.length; i++) {
                    childItems[i] = new DocumentItem(files[i]);
                }
            }

            return childItems;
        }
    }

    /**
     * An empty name is ignored; exists() is also true for a plain file, so a file with that name
     * also shows the already-exists dialog, and only a successful mkdir reloads the list.
     */
    private void createFolder(String folderName) {
        if (folderName.equals("")) return;
        String path = currentPath + "/" + folderName;
        File newFolder = new File(path);

        if (newFolder.exists()) {
            new AlertDialog.Builder(this)
                .setTitle(getString(R.string.file_dialog_makefolder_exists_title))
                .setMessage(String.format(getString(R.string.file_message_already_exists), folderName))
                .setPositiveButton(getString(R.string.file_ok), null)
                .show();
            return;
        }

        if (newFolder.mkdir()) {
            refreshList();
        } else {
            Toast.makeText(this, getString(R.string.file_toast_makefolder_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * findFile looks only in the folder currently listed, and a file with the same name also
     * counts as existing; a null result from findOrCreateFolder means the folder could not be
     * made.
     */
    private void createDocumentFolder(String folderName) {
        if (folderName.equals("")) return;

        DocumentFile folder = rootDocument.findFile(folderName);
        if (folder != null) {
            new AlertDialog.Builder(this)
            .setTitle(getString(R.string.file_dialog_makefolder_exists_title))
            .setMessage(String.format(getString(R.string.file_message_already_exists), folderName))
            .setPositiveButton(getString(R.string.file_ok), null)
            .show();
            return;
        }

        if (DocumentAccessUtils.findOrCreateFolder(this, rootDocument, folderName) == null) {
            Toast.makeText(this, getString(R.string.file_toast_makefolder_error), Toast.LENGTH_SHORT).show();
        } else {
            refreshList();
        }
    }

    /**
     * The text and storageMode are read when OK is pressed, so the folder goes to whichever mode
     * and folder is shown at that moment.
     */
    private void showCreateFolderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setTitle(getString(R.string.file_dialog_input_foldername));
        builder.setView(input);
        builder.setPositiveButton(getString(R.string.file_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (storageMode) {
                case Internal:
                    createFolder(input.getText().toString());
                    break;
                case Removable:
                    createDocumentFolder(input.getText().toString());
                    break;
                default:
                    break;
                }
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Lists currentPath: folders always stay, files only when matchesFilter accepts them, and
     * dot-named entries of either kind are dropped before sorting.
     */
    private void loadFileList() {
        File path = new File(currentPath);
        File files[];
        List<File> fileItems;
        boolean ok;

        if (!path.isDirectory()) {
            // Fall back to the root path when the current path is no directory
            currentPath = rootPath;
            path = new File(currentPath);
        }

        // Dir-up is disabled only at "" or "/", so the user may climb above rootPath.
        if (currentPath.isEmpty() || currentPath.equals("/")) {
            dirUpButton.setEnabled(false);
        } else {
            dirUpButton.setEnabled(true);
        }

        // Shows the path with exactly one trailing slash: "/storage/emulated/0" becomes
        // "/storage/emulated/0/" and "/" stays "/".
        if (lastNChars(currentPath, 1).equals("/")) {
            dirText.setText(currentPath);
        } else {
            dirText.setText(currentPath + "/");
        }

        // listFiles returns null for an unreadable folder; the list is then emptied and
        // listAdapter keeps its previous value.
        files = path.listFiles();
        if (files == null) {
            fileList.setAdapter(null);
            return;
        }
        fileItems = new ArrayList<File>();
        for (int i = 0; i < files.length; i++) {
            ok = false;
            if (files[i].isDirectory()) {
                ok = true;
            } else if (matchesFilter(files[i].getName())) {
                ok = true;
            }
            ok &= !isHidden(files[i].getName());
            if (ok) {
                fileItems.add(files[i]);
            }
        }
        Collections.sort(fileItems, fileComparator);

        listAdapter = new FileListAdapter(this, fileItems.toArray(new File[0]));
        fileList.setAdapter(listAdapter);
    }

    /**
     * Reads the checkbox live, so matchesFilter depends on onCreate having bound
     * includeBackupCheckBox.
     */
    protected boolean isBackupIncluded() {
        return includeBackupCheckBox.isChecked();
    }

    /**
     * Removable counterpart of loadFileList, with the same folder, filter and hidden-name rules;
     * entries whose name is null are skipped.
     */
    private void loadDocumentList() {
        if (rootDocument == null) {
            fileList.setAdapter(null);
            return;
        }

        // Dir-up is offered only when the shown folder has a parent DocumentFile, which onClick
        // then steps back to.
        if (rootDocument.getParentFile() == null) {
            dirUpButton.setEnabled(false);
        } else {
            dirUpButton.setEnabled(true);
        }

        // The header shows the document id from DocumentAccessUtils instead of a file path.
        dirText.setText(DocumentAccessUtils.getDocumentId(this, rootDocument));

        DocumentItem children[] = new DocumentItem(rootDocument).getChildren();
        List<Object> childrenList;

        childrenList = new ArrayList<Object>();
        for (DocumentItem item : children) {
            String name = item.getName();

            if (name != null) {
                boolean hide = false;

                hide |= !(matchesFilter(name) || item.isDirectory());
                hide |= isHidden(name);

                if (!hide) {
                    childrenList.add(item);
                }
            }
        }
        Collections.sort(childrenList, documentComparator);

        listAdapter = new DocumentListAdapter(this, childrenList.toArray(new DocumentItem[0]));
        fileList.setAdapter(listAdapter);
    }

    /**
     * Same order as documentComparator but on File rows; "docs" (folder), "beta.txt", "Alpha.txt"
     * sort as docs, Alpha.txt, beta.txt.
     */
    void createFileComparator() {
        fileComparator = new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                File f1 = (File) o1;
                File f2 = (File) o2;
                int compare = 0;
                compare += (f1.isDirectory() ? -65536 : 0)
                        - (f2.isDirectory() ? -65536 : 0);
                compare += f1.getName().compareToIgnoreCase(f2.getName());

                return compare;
            }
        };
    }

    /**
     * Handles the four buttons registered in onCreate, chosen by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.filelist_buttonOk:
            onOkClicked();
            break;
        case R.id.filelist_buttonDirup:
            switch (storageMode) {
            case Internal:
                // Steps to the parent path, e.g. "/storage/emulated/0" becomes
                // "/storage/emulated"; loadFileList falls back to rootPath if that is not a
                // directory.
                currentPath = new File(currentPath).getParent();
                break;
            case Removable:
                DocumentFile parent = rootDocument.getParentFile();
                // At the top of the tree the folder stays as it is and the list is only reloaded.
                if (parent != null) {
                    rootDocument = parent;
                }
                break;
            default:
                break;
            }
            refreshList();
            break;
        case R.id.filelist_buttonHome:
            // Home always switches to internal storage at rootPath, even from Removable mode.
            showInternalStorage(rootPath);
            break;
        case R.id.filelist_buttonMakeDirectory:
            showCreateFolderDialog();
            break;
        }
    }

    /**
     * Binds the views, reads title and filter from the intent, runs onExtraSetup, then restores
     * the saved folder or opens "default_directory"; the file name is restored and focused only if
     * filenameLayout is visible once onExtraSetup has run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // SD-CARD is NOT exist
            finish();
            return;
        }

        setContentView(R.layout.activity_file);

        backupFilesContainer = (ViewGroup) findViewById(R.id.include_backupfiles);
        filenameLayout = (ViewGroup) findViewById(R.id.layoutFilename);
        // Setup Buttons
        homeButton = (Button) findViewById(R.id.filelist_buttonHome);
        homeButton.setOnClickListener(this);
        dirUpButton = (Button) findViewById(R.id.filelist_buttonDirup);
        dirUpButton.setOnClickListener(this);
        fileList = (ListView) findViewById(android.R.id.list);
        fileList.setOnItemClickListener(itemClickListener);
        storageSpinner = (Spinner) findViewById(R.id.spinner_storages);
        dirText = (TextView) findViewById(R.id.filelist_text_dir);
        includeBackupCheckBox = (CheckBox) findViewById(R.id.checkBoxIncludeBackupFiles);
        includeBackupCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshList();
            }
        });
        okButton = (Button) findViewById(R.id.filelist_buttonOk);
        okButton.setOnClickListener(this);
        makeDirButton = (Button) findViewById(R.id.filelist_buttonMakeDirectory);
        makeDirButton.setOnClickListener(this);

        filenameEdit = new NoSuggestionEditText(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1f);
        // Each edit re-evaluates the OK button with FileDisplayUtil.isValidFileName; before any
        // typing the button keeps its state from the layout.
        filenameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = filenameEdit.getText().toString();
                okButton.setEnabled(FileDisplayUtil.isValidFileName(text));
            }
        });
        filenameLayout.addView(filenameEdit, params);

        // Hide SpinnerStorage on Pre-Lollipop
        if (!DocumentAccessUtils.isLollipopOrLater()) {
            storageSpinner.setVisibility(View.GONE);
            // A null spinner lets showInternalStorage skip syncing it.
            storageSpinner = null;
        }

        footerContainer = (FrameLayout) findViewById(R.id.footer_container);

        Intent intent = getIntent();

        String title = intent.getStringExtra("title");
        if (title != null) setTitle(title);

        filterExtensions = intent.getStringArrayExtra("filter_extension");

        // The spinner is filled only on Lollipop or later, where it is kept visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setupStorageSpinner();
        }

        onExtraSetup();

        rootPath = Environment.getExternalStorageDirectory().toString();
        createFileComparator();

        // The saved directory is either a file path or a tree URI string; navigateTo decides which
        // storage it belongs to.
        if (savedInstanceState != null) {
            if (filenameLayout.getVisibility() == View.VISIBLE) {
                String filename = savedInstanceState.getString("state_filename");
                if (filename != null) {
                    filenameEdit.setText(filename);
                }
            }

            String directory = savedInstanceState.getString("state_directory");
            if (directory == null) {
                showInternalStorage(null);
            } else {
                navigateTo(directory);
            }
        } else {
            // Same handling for a start folder passed by the caller; without one, internal storage
            // opens at currentPath.
            String directory = intent.getStringExtra("default_directory");
            if (directory == null) {
                showInternalStorage(null);
            } else {
                navigateTo(directory);
            }
        }

        if (filenameLayout.getVisibility() == View.VISIBLE) {
            filenameEdit.requestFocus();
        }
    }

    /**
     * The revoke item is shown only on Lollipop or later with removable storage present;
     * onPrepareOptionsMenu enables it only in Removable mode.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.file, menu);

        MenuItem menuItem = menu.findItem(R.id.revoke_permission);
        if (DocumentAccessUtils.isLollipopOrLater() && DocumentAccessUtils.hasRemovableStorage(this)) {
            menuItem.setVisible(true);
        } else {
            menuItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.revoke_permission) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                revokePermission();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.revoke_permission);

        if (storageMode == StorageMode.Removable) {
            menuItem.setEnabled(true);
        } else {
            menuItem.setEnabled(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * While suggestionsAllowed is false, isSuggestionsEnabled reports false so file names get no
     * suggestions; the field is at least 40 dp high with 16 sp text.
     */
    private class NoSuggestionEditText extends androidx.appcompat.widget.AppCompatEditText {
        private boolean suggestionsAllowed = false;
        public NoSuggestionEditText(Context context) {
            super(context);

            setInputType(InputType.TYPE_CLASS_TEXT);
            setMinHeight(dpToPx(40));
            setTextSize(16.f);
        }

        @Override
        public boolean isSuggestionsEnabled() {
            if (suggestionsAllowed) {
                return super.isSuggestionsEnabled();
            } else {
                return false;
            }
        }
    }

    /**
     * Saves the file name only while its field is visible, and the folder as a path in Internal
     * mode or as rootDocument's URI string in Removable mode, for onCreate to feed to navigateTo.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (filenameLayout.getVisibility() == View.VISIBLE) {
            outState.putString("state_filename", filenameEdit.getText().toString());
        }

        if (storageMode == StorageMode.Internal) {
            outState.putString("state_directory", currentPath);
        } else if (storageMode == StorageMode.Removable) {
            outState.putString("state_directory", rootDocument.getUri().toString());
        }
    }

    /**
     * Releases each accessible URI that is a prefix of the shown folder's URI, i.e. the grants
     * covering it, then clears rootDocument and returns to internal storage; with no folder shown
     * it does nothing.
     */
    protected void revokePermission() {
        if (rootDocument == null) {
            return;
        }

        String rootDocumentUrl = rootDocument.getUri().toString();

        String uriStr;
        for (Uri uri : DocumentAccessUtils.listAccessibleUris(this)) {
            uriStr = uri.toString();
            if (rootDocumentUrl.startsWith(uriStr)) {
                DocumentAccessUtils.releaseUriPermission(this, uri);
            }
        }

        rootDocument = null;
        showInternalStorage(null);
    }

    /**
     * A null path reloads at currentPath, which is seeded with rootPath on first use; the spinner
     * is synced without firing its listener.
     */
    protected void showInternalStorage(String path) {
        storageMode = StorageMode.Internal;

        if (currentPath == null) {
            currentPath = rootPath;
        }

        if (storageSpinner != null) {
            selectSpinnerItem(storageSpinner, getString(R.string.file_storage_internal), false);
        }

        navigateToPath(path);
    }

    /**
     * Reuses an existing grant directly; otherwise requestFolderAccess answers through the
     * callback, which switches to Removable on success or back to Internal with the spinner reset
     * on failure, and then applies path.
     */
    protected void showRemovableStorage(final String path) {
        if (!DocumentAccessUtils.isLollipopOrLater()) {
            // Do nothing for pre-lollipop
            return;
        }

        if (rootDocument != null) {
            storageMode = StorageMode.Removable;
            selectSpinnerItem(storageSpinner, getString(R.string.file_storage_sdcard), false);
            navigateToPath(path);
            return;
        }

        FolderCallback callback = new FolderCallback() {
            @Override
            public void onFolderResult(DocumentFile item) {
                if (item != null) {
                    // Success
                    storageMode = StorageMode.Removable;
                    rootDocument = item;
                    selectSpinnerItem(storageSpinner, getString(R.string.file_storage_sdcard), false);
                } else {
                    // Fail
                    storageMode = StorageMode.Internal;
                    selectSpinnerItem(storageSpinner, getString(R.string.file_storage_internal), false);
                }

                navigateToPath(path);
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            requestFolderAccess(callback);
        }
    }

    protected void onExtraSetup() {
    }

    /**
     * Returns the DocumentFile of a row in Removable mode and null for File rows.
     */
    protected DocumentFile getDocumentAt(int position) {
        Object item = fileList.getAdapter().getItem(position);

        if (item instanceof DocumentItem) {
            return ((DocumentItem) item).getDocument();
        }

        return null;
    }

    /**
     * A content URI counts as removable only on Lollipop or later, with access reported by
     * DocumentAccessUtils and the document still present; otherwise it is dropped, so internal
     * storage opens at currentPath, while a plain path always goes to showInternalStorage.
     */
    public void navigateTo(String path) {
        boolean removable = false;

        if (FileDisplayUtil.isContentUri(path)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Uri uri = Uri.parse(path);
                if (DocumentAccessUtils.hasAccessToUri(this, uri)) {
                    if (FileDisplayUtil.documentExists(this, path)) {
                        removable = true;
                    }
                }
            }

            if (!removable) {
                path = null;
            }
        }

        if (removable) {
            showRemovableStorage(path);
        } else {
            showInternalStorage(path);
        }
    }

    /**
     * A null path just reloads; a plain path is taken only if it is a directory, otherwise nothing
     * changes and nothing reloads.
     */
    void navigateToPath(String path) {
        boolean ok = true;

        if (path == null) {
            refreshList();
            return;
        }

        if (FileDisplayUtil.isContentUri(path)) {
            if (rootDocument == null) {
                // Without a granted tree a URI is ignored and nothing reloads.
                return;
            } else {
                Uri uri = Uri.parse(path);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (DocumentAccessUtils.hasAccessToUri(this, uri)) {
                        if (FileDisplayUtil.documentExists(this, path)) {
                            DocumentFile item = DocumentAccessUtils.resolveDocumentByPath(this, uri);
                            if (item != null && item.isDirectory()) {
                                // The resolved folder replaces rootDocument and is listed.
                                rootDocument = item;
                                refreshList();
                                return;
                            }
                        }
                    }
                }

                ok = false;
            }
        } else {
            File file = new File(path);
            if (file.isDirectory()) {
                currentPath = path;
                refreshList();
            }
        }

        // Any URI that cannot be resolved to an accessible folder drops the grant reference and
        // resets to internal storage at rootPath, so the next removable selection asks for access
        // again.
        if (!ok) {
            storageMode = StorageMode.Internal;
            rootDocument = null;
            showInternalStorage(rootPath);
        }
    }

    /**
     * Single reload entry point for every navigation; Removable mode reloads nothing below
     * Lollipop.
     */
    void refreshList() {
        switch (storageMode) {
        case Internal:
            loadFileList();
            break;
        case Removable:
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                loadDocumentList();
            }
            break;
        default:
            break;
        }
    }
}
