/*
 * Runs the outline screen. Toolbar clicks, key shortcuts and pane taps go to doAction and the
 * OutlineView, and OutlineView callbacks come back as pane and toolbar updates. Files are read and
 * written through the OutlineView; picker, save, import and export screens are started for a
 * result and handled in onActivityResult. Every open or save ends in onFileSet, which stores the
 * current file and a history entry of tree state and selection that openDocument later restores.
 * applySettings reads preferences on create and resume, and onPause writes layout sizes back.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;

/**
 * The outline screen: the toolbar, the outline with its single or sequence pane, and the ad
 * banner. Toolbar buttons and main shortcuts share one set of action ids (see doAction).
 */
public class OutlineFragment extends Fragment
    implements OutlineView.OutlineListener, View.OnClickListener {
    /**
     * Gate of the full edition. It stays false in this edition.
     */
    boolean superMode = false;

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them.
     */
    private static final int REQUEST_OPEN = 1;
    private static final int REQUEST_SAVE_AS = 2;
    private static final int REQUEST_IMPORT = 3;
    private static final int REQUEST_EXPORT = 4;

    private MainActivity mainActivity;
    private Settings settings;
    private SharedPreferences prefs;
    private OutlineView outlineView;
    private HalnaToolBar toolBar;
    private HalnaSplitView splitView;
    private SinglePane singlePane;
    private SequencePane sequencePane;
    private final ShortcutMap shortcuts = new ShortcutMap();
    /**
     * Rows from the last copy or cut. It stays null until then, so paste does nothing, and it is
     * kept after a paste, so the same rows can be pasted again.
     */
    private ArrayList<OutlineItemData> clipboard;
    /**
     * The last search word, offered again in the search box and passed to the single pane.
     */
    private String searchWord = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_outline, container, false);
        mainActivity = (MainActivity) getActivity();
        settings = new Settings(mainActivity);
        prefs = mainActivity.getSharedPreferences(Settings.prefName, Activity.MODE_PRIVATE);

        toolBar = (HalnaToolBar) view.findViewById(R.id.outline_toolbar);
        splitView = (HalnaSplitView) view.findViewById(R.id.outline_splitView);
        outlineView = (OutlineView) view.findViewById(R.id.outline_outlineView);
        singlePane = (SinglePane) view.findViewById(R.id.outline_singlePane);
        sequencePane = (SequencePane) view.findViewById(R.id.outline_sequencePane);

        toolBar.setOnButtonClickListener(this);
        outlineView.setOnActionListener(this);
        sequencePane.setOutlineView(outlineView);
        // A double tap in the single pane opens the editor with the cursor at the tapped text
        // offset; a single tap does nothing.
        singlePane.setOnActionListener(new SinglePane.TextTapListener() {
            @Override
            public void onDoubleTap(int offset) {
                openEditor(0, offset);
            }

            @Override
            public void onSingleTap() {
            }
        });
        // A tap first selects the row at that position, because openEditor always edits the
        // selected row.
        sequencePane.setOnActionListener(new SequencePane.ItemTapListener() {
            @Override
            public void onDoubleTap(int position, int offset) {
                outlineView.selectAt(position);
                openEditor(0, offset);
            }

            @Override
            public void onSingleTap(int position) {
                outlineView.selectAt(position);
            }
        });

        // Needs every view above to be found first, since it configures each of them; onResume
        // runs it again.
        applySettings();
        ((HalnaSimpleAd) view.findViewById(R.id.outline_ad)).show();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After a recreation the OutlineView restores its own rows.
        if (savedInstanceState != null) {
            return;
        }
        // An incoming view intent with data wins over the startup option.
        Intent intent = mainActivity.getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            handleIncomingIntent(intent);
            return;
        }
        String option = settings.getStartupOption();
        String last = settings.getCurrentFile();
        // With LAST_DOCUMENT, a missing or unreadable last file falls back to a new document.
        if ("LAST_DOCUMENT".equals(option) && last != null && FileDisplayUtil.isAccessible(mainActivity, last)) {
            openDocument(last);
            return;
        }
        outlineView.newDocument();
        // With SHOW_HISTORY, the history list opens over a new empty document.
        if ("SHOW_HISTORY".equals(option)) {
            showHistory();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies preferences, which picks up changes made in the preference screen that action
        // 7 starts.
        applySettings();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs are stored as portrait then landscape, and xy as portrait x, portrait y, landscape
        // x, landscape y, the same order applySettings reads them back.
        int[] counts = toolBar.getCountBar();
        int[] widths = splitView.getPaneWidths();
        int[] heights = splitView.getPaneHeights();
        int[] xy = splitView.getSwitchButtonXY();
        // commit writes synchronously, so the values are on disk before the fragment goes further
        // into the background.
        prefs.edit()
                .putInt(Settings.toolbarCountPort, counts[0])
                .putInt(Settings.toolbarCountLand, counts[1])
                .putInt(Settings.panePortWidth, widths[0])
                .putInt(Settings.paneLandWidth, widths[1])
                .putInt(Settings.panePortHeight, heights[0])
                .putInt(Settings.paneLandHeight, heights[1])
                .putInt(Settings.swButtonPortX, xy[0])
                .putInt(Settings.swButtonPortY, xy[1])
                .putInt(Settings.swButtonLandX, xy[2])
                .putInt(Settings.swButtonLandY, xy[3])
                .commit();
        // Auto save runs only for a native file, because save() on anything else would open the
        // save-as screen while the app is pausing.
        if (settings.isAutoSaving() && outlineView.isChanged() && hasNativeFile()) {
            save();
        }
    }

    // ===== Called by MainActivity

    public void handleIncomingIntent(Intent intent) {
        Uri uri = intent.getData();
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || uri == null) {
            return;
        }
        openDocument("file".equals(uri.getScheme()) ? uri.getPath() : uri.toString());
    }

    public boolean isActive() {
        return isAdded() && !isHidden() && !mainActivity.isEditing();
    }

    public boolean handleKey(KeyEvent event) {
        // Only key-down runs an action, so one press runs it once and the key-up is left to
        // others.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        int id = shortcuts.findIdForKey(event);
        // A negative id means no shortcut is bound to this key, so the event is left unhandled.
        if (id < 0) {
            return false;
        }
        doAction(id);
        return true;
    }

    /**
     * Applies an editor result: the row's new title and text, and for a split the following
     * parts as new siblings.
     */
    public void applyEditResult(Intent data) {
        // The row is looked up by the id that openEditor stored, so the result goes to the row
        // that was edited. A missing or unknown id (default -1) is ignored.
        OutlineItem item = outlineView.findItemById(data.getIntExtra(EditFragment.KEY_ITEMID, -1));
        if (item == null) {
            return;
        }
        outlineView.selectAndNotify(item);
        outlineView.setTitleOfSelectedItem(data.getStringExtra(EditFragment.KEY_TITLE));
        outlineView.setTextOfSelectedItem(data.getStringExtra(EditFragment.KEY_TEXT));
        // A result without an action is treated as a plain change.
        int action = data.getIntExtra(EditFragment.KEY_ACTION, EditFragment.ACTION_CHANGE);
        if (action == EditFragment.ACTION_SPLIT || action == EditFragment.ACTION_SPLIT_AT_SELECTION) {
            // Each part is inserted as a sibling and then filled in through the selected row. The
            // second part is added before the third.
            addSibling(data.getStringExtra(EditFragment.KEY_TITLE2), data.getStringExtra(EditFragment.KEY_TEXT2));
            if (data.hasExtra(EditFragment.KEY_TITLE3)) {
                addSibling(data.getStringExtra(EditFragment.KEY_TITLE3), data.getStringExtra(EditFragment.KEY_TEXT3));
            }
        }
        // Saves after an edit only when the autosave preference is on and the file is native, so
        // no save-as screen opens.
        if (prefs.getBoolean(Settings.autosave, false) && hasNativeFile()) {
            save();
        }
    }

    public void updateTitle() {
        String fileName = outlineView.currentFile.fileName;
        // An empty or null name shows the app name; otherwise only the file name part of the path
        // or URI is shown.
        mainActivity.setTitle(fileName == null || fileName.length() == 0
                ? getString(R.string.app_name) : TextUtils.getFileName(fileName));
    }

    // ===== Actions

    @Override
    public void onClick(View v) {
        // Each toolbar button's tag holds its action id as an Integer.
        doAction((Integer) v.getTag());
    }

    private void doAction(int id) {
        // The selection is read once before the switch; actions that need a row test it for null.
        OutlineItem selected = outlineView.selectedItem;
        switch (id) {
        // A new document gets auto numbering applied right away.
        case 0: outlineView.newDocument(); outlineView.applyAutoNumbering(); break;
        case 1: {
            Intent intent = new Intent(mainActivity, FilePickerActivity.class);
            intent.putExtra("title", getString(R.string.app_name));
            intent.putExtra("filter_extension", new String[] {Settings.holKey});
            intent.putExtra("default_directory", settings.getDefaultFolder());
            startActivityForResult(intent, REQUEST_OPEN);
        } break;
        case 2: save(); break;
        case 3: saveAs(); break;
        case 4: {
            Intent intent = new Intent(mainActivity, ImportActivity.class);
            intent.putExtra("default_directory", settings.getDefaultFolder());
            startActivityForResult(intent, REQUEST_IMPORT);
        } break;
        case 5: {
            Intent intent = new Intent(mainActivity, ExportActivity.class);
            intent.putExtra("default_filename", titleWithoutExtension());
            intent.putExtra("default_directory", settings.getDefaultFolder());
            startActivityForResult(intent, REQUEST_EXPORT);
        } break;
        case 6: showHistory(); break;
        case 7: startActivity(new Intent(mainActivity, PrefActivity.class)); break;
        case 8: openEditor(0, 0); break;
        case 9:
            outlineView.insertSibling(outlineView.newItem());
            // Adding a row after the selection opens the editor on it unless autoedit is off;
            // autoedit defaults to true.
            if (prefs.getBoolean(Settings.autoedit, true)) openEditor(0, 0);
            break;
        case 10: outlineView.insertBefore(outlineView.newItem()); break;
        case 11: outlineView.addChild(outlineView.newItem()); break;
        case 12: outlineView.removeSelected(); break;
        case 13: outlineView.indentSelected(); break;
        case 14: outlineView.outdentSelectedItem(); break;
        case 15: outlineView.moveUp(); break;
        case 16: outlineView.moveDown(); break;
        case 17: outlineView.selectPreviousVisible(); break;
        case 18: outlineView.selectNextVisible(); break;
        case 19:
            if (selected == null) break;
            // Tree status 2 collapses and 1 expands; any other status does nothing.
            if (selected.getTreeStatus() == 2) outlineView.collapseSelected();
            else if (selected.getTreeStatus() == 1) outlineView.expandSelected();
            break;
        case 20: outlineView.expandAll(); break;
        case 21: outlineView.collapseAll(); break;
        case 22: outlineView.expandSubtree(); break;
        case 23: outlineView.collapseSubtree(); break;
        case 24: outlineView.toggleCheck(); break;
        case 25: outlineView.toggleMark(); break;
        case 26: outlineView.toggleStrikeOut(); break;
        case 27: {
            if (selected == null) break;
            ColorPickerDialog picker = new ColorPickerDialog(mainActivity,
                    color -> outlineView.setSelectedItemColor(String.format("#%06X", color & 0xFFFFFF)));
            picker.setColor(selected.getColor());
            picker.show();
        } break;
        case 28: if (selected != null) clipboard = outlineView.copySubtree(); break;
        case 29: if (selected != null) clipboard = outlineView.cutSelected(); break;
        case 30:
            if (clipboard == null) break;
            // With no selection the rows are appended at the end; otherwise they go after the
            // selected row.
            if (selected == null) outlineView.appendItems(clipboard);
            else outlineView.insertItemsAfter(clipboard);
            break;
        case 31: if (clipboard != null) outlineView.addItems(clipboard); break;
        case 32: askSearchWord(true); break;
        case 33: askSearchWord(false); break;
        case 34: if (!outlineView.selectNextMarked()) toastNotFound(); break;
        case 35: if (!outlineView.selectPreviousMarked()) toastNotFound(); break;
        case 36: outlineView.setAutoNumbering(!outlineView.getAutoNumbering()); break;
        case 37: splitView.toggle(); break;
        // 1 - mode flips between 0, single pane, and 1, sequence pane, and showViewMode updates
        // the panes at once.
        case 38: settings.setViewMode(1 - settings.getViewMode()); showViewMode(); break;
        case 39: {
            // Cycles the style 0, 1, 2, 0 and saves it under the key for the current orientation.
            int style = (splitView.getStyle() + 1) % 3;
            splitView.setStyle(style);
            prefs.edit().putInt(isPortrait() ? Settings.stylePort : Settings.styleLand, style).commit();
        } break;
        // Page scrolling goes to whichever pane the view mode shows: 0 is the single pane.
        case 40: if (settings.getViewMode() == 0) singlePane.scrollPageUp(); else sequencePane.scrollPageUp(); break;
        case 41: if (settings.getViewMode() == 0) singlePane.scrollPageDown(); else sequencePane.scrollPageDown(); break;
        case 42: openEditor(1, 0); break;
        case 43: mainActivity.shareToHalnaMind(outlineView.currentFile.fileName); break;
        case 44: mainActivity.openHalnaOutlinerStore(); break;
        case 45: mainActivity.closeActivity(); break;
        }
    }

    /**
     * Opens the editor on the selected row; mode is 0 everywhere except action 42, which passes 1,
     * and cursor is a text offset. Does nothing when no row is selected.
     */
    private void openEditor(int mode, int cursor) {
        OutlineItem item = outlineView.selectedItem;
        if (item == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra(EditFragment.KEY_TITLE, item.getTitle());
        intent.putExtra(EditFragment.KEY_TEXT, item.getText());
        intent.putExtra(EditFragment.KEY_MODE, mode);
        intent.putExtra(EditFragment.KEY_CURSOR, cursor);
        // The row id comes back in the result so that applyEditResult can find this row.
        intent.putExtra(EditFragment.KEY_ITEMID, item.getItemId());
        mainActivity.openEditFragment(intent);
    }

    private void addSibling(String title, String text) {
        outlineView.insertSibling(outlineView.newItem());
        outlineView.setTitleOfSelectedItem(title);
        outlineView.setTextOfSelectedItem(text);
    }

    private void askSearchWord(final boolean forward) {
        final EditText input = new EditText(mainActivity);
        input.setSingleLine();
        input.setText(searchWord);
        // On OK the word is remembered and handed to the single pane before searching, so it is
        // kept even when nothing is found.
        new AlertDialog.Builder(mainActivity)
                .setView(input)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    searchWord = input.getText().toString();
                    singlePane.setSearchWord(searchWord);
                    OutlineItem found = forward ? outlineView.searchForward(searchWord, true)
                            : outlineView.searchBackward(searchWord, true);
                    if (found == null) toastNotFound();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void toastNotFound() {
        Toast.makeText(mainActivity, R.string.main_toast_notfound, Toast.LENGTH_SHORT).show();
    }

    private void showHistory() {
        // Choosing a path in the history opens it through openDocument, which restores that
        // entry's tree state and selection.
        HistoryDialog dialog = new HistoryDialog(mainActivity, new HistoryStore(mainActivity).loadAll());
        dialog.setOnPathSelectedListener(path -> openDocument(path));
        dialog.show();
    }

    // ===== Files

    private boolean hasNativeFile() {
        String fileName = outlineView.currentFile.fileName;
        // Native means file type 1 and an extension equal to holKey, ignoring case.
        return outlineView.currentFile.fileType == 1 && fileName != null
                && FileDisplayUtil.getExtension(fileName).equalsIgnoreCase(Settings.holKey);
    }

    private String titleWithoutExtension() {
        String name = TextUtils.getFileName(outlineView.currentFile.fileName);
        String extension = FileDisplayUtil.getExtension(name);
        // The extension and its dot are dropped; "plan.txt" gives "plan", and a name without a dot
        // is kept whole.
        return extension.isEmpty() ? name : StringUtils.dropLast(name, extension.length() + 1);
    }

    private void openDocument(final String path) {
        // The history entry is read before opening, so the callback restores the stored tree state
        // and selection; onFileSet then overwrites the entry with the current state.
        final HistoryStore.HistoryEntry entry = new HistoryStore(mainActivity).findByPath(path);
        outlineView.openFile(path, (text, result) -> {
            // A null result means the read failed; the toast is the only report, and nothing is
            // recorded in history.
            if (result == null) {
                Toast.makeText(mainActivity, R.string.main_toast_readfailed, Toast.LENGTH_SHORT).show();
                return;
            }
            outlineView.applyAutoNumbering();
            if (entry != null) {
                outlineView.setTreesStatus(entry.tree);
                outlineView.selectAt(entry.selectedItem);
            } else {
                // Without history the first row is selected.
                outlineView.selectAt(0);
            }
            outlineView.scrollToSelected();
            onFileSet(result.fileName);
        });
    }

    private void save() {
        // A document that is not a native file is saved through the save-as screen.
        if (!hasNativeFile()) {
            saveAs();
            return;
        }
        String path = outlineView.currentFile.fileName;
        // The backup is taken before the write, so the previous content is moved aside before
        // saveFile writes the new one.
        keepBackup(path);
        outlineView.saveFile(path, this::onSaved);
    }

    private void saveAs() {
        Intent intent = new Intent(mainActivity, FileSaveActivity.class);
        intent.putExtra("default_extension", Settings.holKey);
        intent.putExtra("default_filename", titleWithoutExtension());
        intent.putExtra("default_directory", settings.getDefaultFolder());
        startActivityForResult(intent, REQUEST_SAVE_AS);
    }

    private void onSaved(FileDisplayUtil.FileResult result) {
        if (result == null) {
            Toast.makeText(mainActivity, R.string.main_toast_writefailed, Toast.LENGTH_SHORT).show();
            return;
        }
        onFileSet(result.fileName);
    }

    /**
     * Keeps the file about to be overwritten: 1 as "<file>.bak", 2 as "<file>.b1" to
     * "<file>.bN", newest first. Only plain files are kept.
     */
    private void keepBackup(String path) {
        File file = new File(path);
        // Document URIs and files that do not exist yet are written without a backup.
        if (FileDisplayUtil.isContentUri(path) || !file.exists()) {
            return;
        }
        switch (settings.getAutobackup()) {
        case 1:
            file.renameTo(new File(path + ".bak"));
            break;
        case 2:
            // Rotates from the oldest end: with count 3, .b3 is deleted, .b2 becomes .b3, .b1
            // becomes .b2, and the file becomes .b1, so each slot is free before it is filled.
            int count = settings.getAutobackupNumber();
            new File(path + ".b" + count).delete();
            for (int i = count - 1; i >= 1; i--) {
                new File(path + ".b" + i).renameTo(new File(path + ".b" + (i + 1)));
            }
            file.renameTo(new File(path + ".b1"));
            break;
        }
    }

    private void onFileSet(String path) {
        settings.setCurrentFile(path);
        // Records the tree state and selection at the moment of the open or save, for openDocument
        // to restore later.
        HistoryStore.HistoryEntry entry = new HistoryStore.HistoryEntry();
        entry.path = path;
        entry.tree = outlineView.getTreesStatus();
        entry.selectedItem = outlineView.getSelectedIndex();
        entry.accessTime = System.currentTimeMillis();
        entry.lastModified = new File(path).lastModified();
        new HistoryStore(mainActivity).upsert(entry);
        updateTitle();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled screens and results without data are ignored.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        String directory = data.getStringExtra("directory");
        String filename = data.getStringExtra("filename");
        switch (requestCode) {
        case REQUEST_OPEN:
            openDocument(filename);
            break;
        case REQUEST_SAVE_AS:
            keepBackup(directory + "/" + filename);
            outlineView.saveFileNamed(directory, filename, this::onSaved);
            break;
        case REQUEST_IMPORT:
            // A missing filetype extra defaults to 4.
            importFile(filename, data.getIntExtra("filetype", 4), data.getStringExtra("encoding"));
            break;
        case REQUEST_EXPORT:
            exportFile(directory, filename, data);
            break;
        }
    }

    /**
     * filetype: 0 WzMemo, 1 Bonsai, 2 OPML1, 3 OPML2, 4 Treepad. A null encoding is detected.
     */
    private void importFile(String path, int filetype, String encoding) {
        // Auto numbering is applied only after a successful import; a failed import shows a toast.
        BooleanCallback callback = ok -> {
            if (ok) outlineView.applyAutoNumbering();
            else Toast.makeText(mainActivity, R.string.main_toast_readfailed, Toast.LENGTH_SHORT).show();
        };
        switch (filetype) {
        case 0: outlineView.importOutline(path, encoding, callback); break;
        case 1: outlineView.importCsv(path, encoding, callback); break;
        case 2: outlineView.importOpmlTitle(path, encoding, callback); break;
        case 3: outlineView.importOpmlNote(path, encoding, callback); break;
        default: outlineView.importVersionedText(path, encoding, callback); break;
        }
    }

    /**
     * filetype: 0 Text, 1 WzMemo, 2 OPML1, 3 OPML2, 4 Treepad.
     */
    private void exportFile(String directory, String filename, Intent data) {
        String encoding = data.getStringExtra("encoding");
        // Line feed defaults to 0, indent to true and the word wrap length to -1 when the export
        // screen leaves them out.
        int linefeed = data.getIntExtra("linefeed", 0);
        BooleanCallback callback = ok -> {
            if (!ok) Toast.makeText(mainActivity, R.string.main_toast_writefailed, Toast.LENGTH_SHORT).show();
        };
        switch (data.getIntExtra("filetype", 4)) {
        case 0:
            outlineView.exportText(directory, filename, data.getBooleanExtra("indent", true),
                    data.getIntExtra("wordwrap_length", -1), encoding, linefeed, callback);
            break;
        case 1: outlineView.exportOutlineFormat(directory, filename, encoding, linefeed, callback); break;
        case 2: outlineView.exportOpmlTitle(directory, filename, encoding, callback); break;
        case 3: outlineView.exportOpmlNote(directory, filename, encoding, callback); break;
        default:
            // The default branch also receives the title without its extension.
            outlineView.exportVersionedText(directory, filename, titleWithoutExtension(), encoding, callback);
            break;
        }
    }

    // ===== Settings

    private boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private void showViewMode() {
        // View mode 0 shows only the single pane and any other value only the sequence pane.
        boolean single = settings.getViewMode() == 0;
        singlePane.setVisibility(single ? View.VISIBLE : View.GONE);
        sequencePane.setVisibility(single ? View.GONE : View.VISIBLE);
    }

    private void applySettings() {
        Resources res = getResources();

        // Four toolbar sets are read under toolbarName plus their index, 0 to 3, each falling back
        // to the same entry of the default_toolbar array.
        String[] defaults = res.getStringArray(R.array.default_toolbar);
        String[] sets = new String[4];
        for (int i = 0; i < 4; i++) {
            sets[i] = prefs.getString(Settings.toolbarName + i, defaults[i]);
        }
        toolBar.setButtonSize(settings.getToolbarSize());
        // The current bar is read before setBarButtons and set again afterwards, so the user stays
        // on the same bar when the sets are reloaded.
        int[] currentBar = toolBar.getCurrentBar();
        toolBar.setBarButtons(sets);
        toolBar.setCurrentBar(currentBar);
        toolBar.setBackgroundColor(prefs.getInt(Settings.colorToolbar, res.getColor(R.color.default_toolbar)));
        toolBar.setCountBar(new int[] {prefs.getInt(Settings.toolbarCountPort, 1), prefs.getInt(Settings.toolbarCountLand, 1)});

        outlineView.setBackgroundColor(prefs.getInt(Settings.colorNodeBack, res.getColor(R.color.default_nodebackground)));
        outlineView.setNodeFontColor(prefs.getInt(Settings.colorNodeFont, res.getColor(R.color.default_nodefont)));
        outlineView.setNodeFontSize(prefs.getFloat(Settings.sizeTitleTree, Float.parseFloat(getString(R.string.default_nodesize))));
        outlineView.setSelectedNodeColor(prefs.getInt(Settings.colorSelected, res.getColor(R.color.default_selectednode)));
        outlineView.setMarkColor(prefs.getInt(Settings.colorMark, res.getColor(R.color.default_mark)));
        int expandColor = prefs.getInt(Settings.colorExpand, res.getColor(R.color.default_expandcollapse));
        for (Drawable icon : new Drawable[] {outlineView.noChildIcon, outlineView.expandIcon, outlineView.collapseIcon}) {
            // SRC_IN gives all three tree icons the expand color while keeping their shapes.
            icon.setColorFilter(expandColor, PorterDuff.Mode.SRC_IN);
        }
        // Rows are redrawn once after all colors and sizes are set.
        outlineView.refreshItems();

        int textBack = prefs.getInt(Settings.colorTextBack, res.getColor(R.color.default_textbackground));
        int textFont = prefs.getInt(Settings.colorTextFont, res.getColor(R.color.default_textfont));
        float textSize = prefs.getFloat(Settings.sizeTextLiner, Float.parseFloat(getString(R.string.default_textsize)));
        float lineSpace = prefs.getFloat(Settings.lineSpace, Float.parseFloat(getString(R.string.default_linespace)));
        // Each enabled preference adds its Linkify flag; web and phone together give WEB_URLS |
        // PHONE_NUMBERS, and none gives 0, which turns linking off.
        int autoLink = (prefs.getBoolean(Settings.autolinkWeb, false) ? Linkify.WEB_URLS : 0)
                | (prefs.getBoolean(Settings.autolinkEmail, false) ? Linkify.EMAIL_ADDRESSES : 0)
                | (prefs.getBoolean(Settings.autolinkPhone, false) ? Linkify.PHONE_NUMBERS : 0)
                | (prefs.getBoolean(Settings.autolinkMap, false) ? Linkify.MAP_ADDRESSES : 0);
        singlePane.setBackgroundColor(textBack);
        singlePane.setTextColor_Title(textFont);
        singlePane.setTextColor_Note(textFont);
        singlePane.setTextSize(textSize);
        singlePane.setLineSpacing(lineSpace);
        singlePane.setAutoLinkMask(autoLink);
        singlePane.setOutlineItem(outlineView.selectedItem);
        sequencePane.setBackgroundColor(textBack);
        sequencePane.setFontColor(textFont);
        sequencePane.setFontSize(textSize);
        sequencePane.setLineSpacing(lineSpace);
        sequencePane.setSelectionColor(prefs.getInt(Settings.colorSelected, res.getColor(R.color.default_selectednode)));
        sequencePane.setAutoLinkMask(autoLink);
        sequencePane.refresh();
        showViewMode();

        // -1 is passed for any pane size that onPause has never saved.
        splitView.setPaneSizes(prefs.getInt(Settings.panePortWidth, -1), prefs.getInt(Settings.panePortHeight, -1),
                prefs.getInt(Settings.paneLandWidth, -1), prefs.getInt(Settings.paneLandHeight, -1));
        splitView.setStyle(prefs.getInt(isPortrait() ? Settings.stylePort : Settings.styleLand, 0));
        splitView.setSwitchButtonXY(new int[] {prefs.getInt(Settings.swButtonPortX, 0), prefs.getInt(Settings.swButtonPortY, 0),
                prefs.getInt(Settings.swButtonLandX, 0), prefs.getInt(Settings.swButtonLandY, 0)});
        splitView.setSwitchButtonColor(prefs.getInt(Settings.swButtonColor, res.getColor(R.color.default_switchButton_color)));
        splitView.setSwitchButtonSize(prefs.getInt(Settings.swButtonSize, 1));
        splitView.setSeparatorColor(prefs.getInt(Settings.colorSeparator, res.getColor(R.color.default_separator)));

        // Shortcuts are reloaded on every apply, so handleKey uses the current bindings.
        shortcuts.load(prefs.getString(Settings.shortcutMain, getString(R.string.default_shortcut_main)));
    }

    // ===== OutlineView.OutlineListener

    @Override
    public void onItemSelected() {
        // Opening a row from the outline opens the editor at cursor 0.
        openEditor(0, 0);
    }

    @Override
    public String getVersion() {
        return mainActivity.getAppVersionName();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void onSelectionChanged() {
        singlePane.setOutlineItem(outlineView.selectedItem);
        sequencePane.refresh();
        // A negative index, when nothing is selected, is clamped to 0 for the sequence pane.
        sequencePane.setSelection(Math.max(0, outlineView.getSelectedIndex()));
        // Ids 13 to 16 are indent, outdent, move up and move down in doAction; each is enabled
        // only when its move is possible.
        toolBar.setButtonEnabled(13, outlineView.hasPreviousSiblingOfSelected());
        toolBar.setButtonEnabled(14, outlineView.hasParent());
        toolBar.setButtonEnabled(15, outlineView.hasPreviousSibling());
        toolBar.setButtonEnabled(16, outlineView.hasNextSibling());
    }

    @Override
    public void onContentChanged() {
        singlePane.setOutlineItem(outlineView.selectedItem);
        sequencePane.refresh();
        // The title is refreshed because a change can come from loading or saving a file.
        updateTitle();
    }

    @Override
    public void onItemMoved() {
        singlePane.setOutlineItem(outlineView.selectedItem);
        // After a move, the second pane is brought into view along with the updated row.
        splitView.showSecondPane();
    }
}
