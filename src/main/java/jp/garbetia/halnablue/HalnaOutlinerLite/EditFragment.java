/*
 * Provides the screen for editing a single memo, made of a title field and an underlined body
 * field. The fields are filled from a request intent that must be passed to setRequestIntent
 * before onActivityCreated, and the screen closes by posting a result intent to
 * MainActivity.onEditResult. Saving returns the title, body, item id and cursor; splitting returns
 * two or three body parts cut at the cursor or selection; cancelling returns RESULT_CANCELED.
 * Sharing writes the memo to a file and opens it in an external app with ACTION_VIEW. The file's
 * path is kept so the next onResume reads the possibly edited file back into the fields and then
 * empties the share folder. Preferences read in onCreateView set colours, sizes, button placement,
 * shortcuts, share-on-open and save-after-read-back.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Layout;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Acts as the click listener for the OK and Cancel buttons, and as the listener for the two share
 * dialogs tagged "extapp" and "extapp_message_for_7".
 */
public class EditFragment extends androidx.fragment.app.Fragment
    implements View.OnClickListener, OptionDialog.OptionDialogListener {
    /**
     * 処理種別：アイテムの編集
     */
    final static int ACTION_CHANGE = 0;
    /**
     * 処理種別：アイテムを分割
     */
    final static int ACTION_SPLIT = 1;
    /**
     * 処理種別：選択範囲を分割
     */
    final static int ACTION_SPLIT_AT_SELECTION = 2;
    /**
     * ショートカット：共有
     */
    final static int ACTION_SHARE = 2;
    /**
     * 処理種別を保持するキー名
     */
    final static String KEY_ACTION = "ACTION";

    /**
     * 呼び出しモード：編集
     */
    final static int MODE_EDIT = 0;
    /**
     * 呼び出しモード：共有
     */
    final static int MODE_SHARE = 1;

    /**
     * 呼び出し時のモード（デフォルト：編集）
     */
    private int mode = MODE_EDIT;

    /**
     * Request extra holding MODE_EDIT or MODE_SHARE; loadFromIntent treats a missing value as
     * MODE_EDIT.
     */
    final static String KEY_MODE = "MODE";

    /**
     * テキストのカーソル位置を保持するキー名
     */
    final static String KEY_CURSOR = "CURSOR";

    /**
     * テキストの選択範囲（開始位置）を保持するキー名
     */
    final static String KEY_SELECTION_START = "SELECTION_START";
    /**
     * テキストの選択範囲（終了位置）を保持するキー名
     */
    final static String KEY_SELECTION_END = "SELECTION_END";

    /**
     * Copied from the request into every OK result, or -1 when the request does not carry it.
     */
    final static String KEY_ITEMID = "ITEM_ID";

    /**
     * KEY_TITLE and KEY_TEXT carry the memo both in the request and in the result; in split
     * results they hold the first part.
     */
    static final String KEY_TITLE = "TITLE";

    static final String KEY_TEXT = "TEXT";

    /**
     * Second split part; its title is always sent empty.
     */
    static final String KEY_TITLE2 = "TITLE2";

    static final String KEY_TEXT2 = "TEXT2";

    /**
     * Third split part, used only by showSelectionSplitDialog.
     */
    static final String KEY_TITLE3 = "TITLE3";

    static final String KEY_TEXT3 = "TEXT3";

    /**
     * Loaded in loadPreferences; when true and the title is non-empty, loadFromIntent puts the
     * cursor at the end of the body instead of at KEY_CURSOR.
     */
    private boolean cursorAtEnd = false;

    /**
     * Deferred work, such as sharing on open, that runs once when onResume() is next called and is then
     * cleared.
     */
    private Runnable pendingAction = null;

    private SpellCheckEditText titleEdit; // for タイトル欄にスペルチェック
    private View separatorView;// for タイトルとテキストの境界
    private UnderlineEditText textEdit;// for 編集でアンダーライン描画したいのでEditText のサブクラス化
    /**
     * Set by textWatcher and by a read-back that changed a field, and cleared at the end of
     * loadFromIntent; requestClose asks before discarding only while it is true. It is saved under
     * "CHANGED".
     */
    private boolean textChanged = false;
    private ScrollView scrollView;
    private Button okButton;
    private Button cancelButton;
    private LinearLayout headLayout;
    private LinearLayout footLayout;
    private LinearLayout buttonsLayout;

    /**
     * Set once the share file is written. While it is non-null, the next loadFile reads that file
     * back and then resets it to null. It is saved under "EXTERNALFILE" so that recreation keeps
     * it.
     */
    private String externalFilePath;
    /**
     * Share directory below the external storage root, built in onCreateView; clearShareCache
     * deletes every file directly inside it.
     */
    private String folderPath;
    private String fileName;
    /**
     * Marker written before the title on the share file's first line; loadFile takes a title only
     * from a first line that starts with it.
     */
    private String titlePrefix;

    /**
     * Null until loadPreferences runs; while null, handleKeyEvent ignores shortcuts and handles
     * only Back.
     */
    private ShortcutMap shortcuts;

    private MainActivity mainActivity;

    /**
     * When the package is set, the share intent targets this package and activity explicitly;
     * otherwise any app handling ACTION_VIEW for text/plain may open the file.
     */
    private String sharePackageName;
    private String shareActivityName;
    private String shareAppName;
    /**
     * When set, a read-back that changes the title or body saves and finishes at once.
     */
    private boolean autoSave;
    /**
     * When set, an edit opened in MODE_EDIT also queues shareText to run on the next onResume.
     */
    private boolean shareOnOpen;

    /**
     * Source of the memo, item id, mode, cursor and selection. It must be set before
     * onActivityCreated when there is no saved state, and it is saved under "DATA".
     */
    private Intent requestIntent;

    private final String externalStorageRoot = Environment.getExternalStorageDirectory().toString();

    /**
     * 編集結果を返す 保存・共通
     */
    private void finishWithResult(final int result, final Intent intent) {
        // Without an activity or input method service it returns early, and no result is delivered
        // at all.
        final Context context = getActivity();
        if (context == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        // Hides the keyboard from whichever field holds it, since either one can have focus.
        imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        imm.hideSoftInputFromWindow(textEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // Posting delays onEditResult until the current callback, such as a dialog click, has
        // returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mainActivity.onEditResult(result, intent);
            }
        });
    }

    /**
     * テキストを分割する ダイアログ(2分割)
     */
    private void showSplitDialog(final String text1, final String text2, final String question) {
        // Two-way split: text1 stays with the current title, and text2 becomes a new part with an
        // empty title.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.edit_dialogue_splitTitle);
        builder.setMessage(question);
        builder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                Intent intent = new Intent();
                intent.putExtra(KEY_ACTION, ACTION_SPLIT);
                intent.putExtra(KEY_TITLE, titleEdit.getText().toString());
                intent.putExtra(KEY_TEXT, text1);
                intent.putExtra(KEY_TITLE2, "");
                intent.putExtra(KEY_TEXT2, text2);
                // The item id tells MainActivity which item the split parts replace.
                intent.putExtra(KEY_ITEMID, requestIntent.getIntExtra(KEY_ITEMID, -1));
                finishWithResult(Activity.RESULT_OK, intent);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * テキストを分割する ダイアログ(3分割)
     */
    private void showSelectionSplitDialog(final String text1, final String text2, final String text3) {
        // Three-way split of a selection that lies strictly inside the body: before, selection and
        // after.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.edit_dialogue_splitTitle);
        builder.setMessage(R.string.edit_dialogue_selection);
        builder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                Intent intent = new Intent();
                intent.putExtra(KEY_ACTION, ACTION_SPLIT_AT_SELECTION);
                intent.putExtra(KEY_TITLE, titleEdit.getText().toString());
                intent.putExtra(KEY_TEXT, text1);
                intent.putExtra(KEY_TITLE2, "");
                intent.putExtra(KEY_TEXT2, text2);
                intent.putExtra(KEY_TITLE3, "");
                intent.putExtra(KEY_TEXT3, text3);
                intent.putExtra(KEY_ITEMID, requestIntent.getIntExtra(KEY_ITEMID, -1));
                finishWithResult(Activity.RESULT_OK, intent);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * ソフトウェアキーボードを表示する
     *
     */
    private void showKeyboard(View view) {
        // Called from loadFromIntent once focus has been requested on the target field.
        InputMethodManager imm =
            (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    /**
     * 与えられた文字列を、編集しやすい形にデコード
     *
     * @param s
     *            デコードする文字列
     * @return デコード結果
     */
    private String decodeText(String s) {
        // キャンセル変換
        StringBuffer sb = new StringBuffer();
        // Reverses encodeText, using '\0' as "nothing pending", so NUL characters are dropped.
        // Traces: "a↵b" gives "a\nb"; backslash then ↵ gives a literal "↵"; two backslashes give
        // one. A backslash followed by any other character drops both characters.
        char lastChar = '\0';
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // An escape pair: the current character is consumed here, and only the character it
            // escapes stays pending.
            if (lastChar == '\\') {
                if (c != '\\') {
                    if (c == '↵') {
                        lastChar = '↵';
                    } else {
                        lastChar = '\0';
                    }
                }
                c = '\0';
            } else if (c == '↵') {
                // An unescaped ↵ marks a line break.
                c = '\n';
            }
            if (lastChar != '\0') {
                sb.append(lastChar);
            }
            lastChar = c;
        }
        // Flushes the last pending character, which the loop appends only one step behind.
        if (lastChar != '\0') {
            sb.append(lastChar);
        }
        return sb.toString();
    }

    /**
     * 与えられた文字列を、1行に収まる形にエンコード 文字列中のバックスラッシュは二重化する
     *
     * @param s
     *            エンコードする文字列
     * @return エンコード結果
     */
    private String encodeText(String s) {
        // Applies three replacements to produce a string with no newlines, for the share file's
        // title line.
        if (s.length() == 0) {
            return s;
        }
        // The order matters: backslashes are doubled first, then literal ↵ are escaped, then
        // newlines become ↵, so the ↵ added in the last step are never escaped. Example:
        // "a\\b↵\nc" becomes "a\\\\b\\↵↵c".
        s = s.replaceAll("\\\\", "\\\\\\\\");
        s = s.replaceAll("↵", "\\\\↵");
        s = s.replaceAll("\n", "↵");
        return s;
    }

    private boolean clearShareCache() {
        // Returns true when the folder does not exist, and false if any file in it could not be
        // deleted.
        File folder = new File(folderPath);
        if (!folder.exists()) {
            return true;
        }
        File[] files = folder.listFiles();
        boolean ok = true;
        for (int i = 0; i < files.length; i++) {
            if (!files[i].delete()) {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * ファイルに保存された情報を読み込み
     */
    private void loadFile() {
        // Set only after shareAsFile wrote the file, so a normal resume skips straight to clearing
        // the cache.
        if (this.externalFilePath != null) {
            FileDisplayUtil util = new FileDisplayUtil(getActivity());
            util.readFile(externalFilePath, "UTF-8",
                    new FileDisplayUtil.ReadCallback() {
                        @Override
                        public void onRead(String text, FileDisplayUtil.FileResult result) {
                            if (text != null) {
                                String title = "";
                                // The share file's first line is the prefixed title; the body
                                // follows after a blank line.
                                int pos = text.indexOf("\n");
                                // A title with no body is written without a newline, so the
                                // whole text is then the first line.
                                if (pos < 0) {
                                    pos = text.length();
                                }
                                // With an empty first line, both title and body become empty.
                                if (pos > 0) {
                                    String title1 = text.substring(0, pos);
                                    // A first line without the prefix leaves the title empty and
                                    // the whole file as the body.
                                    if (title1.startsWith(titlePrefix)) {
                                        title = StringUtils.substringFrom(title1, titlePrefix.length());
                                        title = title.trim();
                                        title = decodeText(title);
                                        text = StringUtils.substringFrom(text, pos+1); // 2行目以降
                                        // Drops the blank line that shareAsFile writes between the
                                        // title and the body.
                                        if (text.startsWith("\n")) { // 3行目以降を取り出す
                                            text = text.substring(1);
                                        }
                                    }
                                } else {
                                    text = "";
                                }
                                boolean changed = false;
                                // タイトルの変更
                                if (!title.equals(titleEdit.getText().toString())) {
                                    titleEdit.setText(title);
                                    textChanged = true;
                                    changed = true;
                                }
                                // テキスト本文の変更
                                if (!text.equals(textEdit.getText().toString())) {
                                    textEdit.setText(text);
                                    textEdit.setSelection(0);
                                    textChanged = true;
                                    changed = true;
                                }
                                // Auto-save fires only on a real change, so returning from the
                                // external app without edits keeps the editor open.
                                if (changed && autoSave) {
                                    saveAndFinish();
                                }
                            }
                            // Cleared even when the read fails, so the file is read back only
                            // once.
                            externalFilePath = null;
                            clearShareCache();
                        }
                    }
            );
        }
        clearShareCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads back any shared file and runs the queued action before the watchers are attached,
        // so loadFile's own setText calls do not trigger textWatcher.
        loadFile();
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
        // Attached here and detached in onPause, so each listener is registered exactly once while
        // the fragment is resumed.
        titleEdit.addTextChangedListener(textWatcher);
        textEdit.addTextChangedListener(textWatcher);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detached until onResume attaches them again, so they are never added twice.
        titleEdit.removeTextChangedListener(textWatcher);
        textEdit.removeTextChangedListener(textWatcher);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit, container, false);
        Settings settings = new Settings(getActivity());
        externalFilePath = null;
        // Example: a root of /storage/x gives /storage/x/<default folder>/<share directory>, where
        // both names are string resources.
        folderPath = externalStorageRoot + "/" + getString(R.string.defalutFolder) + "/" + getString(R.string.edit_share_directory);
        fileName = getString(R.string.edit_share_filename);
        titlePrefix = getString(R.string.edit_share_title);
        titleEdit = (SpellCheckEditText)view.findViewById(R.id.edit_title);
        textEdit = (UnderlineEditText)view.findViewById(R.id.edit_text);
        textEdit.setDrawUnderline(settings.isEditUnderline());
        // Adds sentence capitalisation to the existing input type flags of both fields rather than
        // replacing them.
        if (settings.isAutoCapitalization()) {
            // 文頭を大文字にする
            int flags;

            flags = titleEdit.getInputType();
            titleEdit.setInputType(flags | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

            flags = textEdit.getInputType();
            textEdit.setInputType(flags | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }

        okButton = (Button)view.findViewById(R.id.edit_buttonOk);
        cancelButton = (Button)view.findViewById(R.id.edit_buttonCancel);
        headLayout = (LinearLayout)view.findViewById(R.id.edit_layoutHead);
        footLayout = (LinearLayout)view.findViewById(R.id.edit_layoutFoot);
        buttonsLayout = (LinearLayout)view.findViewById(R.id.edit_layoutButtons);
        scrollView = (ScrollView)view.findViewById(R.id.edit_scrollView);
        separatorView = view.findViewById(R.id.edit_viewSeparator);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Must run after the view lookups above, because it recolours, resizes and moves those
        // views.
        loadPreferences();
        return view;
    }

    /**
     * Any edit in either field marks the memo changed; only onTextChanged is used.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            textChanged = true;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * メニューのインフレート
     *
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_edit, menu);
    }

    /**
     * メニューの項目が選択された
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu offers the same three actions as the shortcut keys: save, share and split.
        switch (item.getItemId()) {
        case R.id.edit_menu_ok:
            saveAndFinish();
            break;
        case R.id.edit_menu_share:
            shareText();
            break;
        case R.id.edit_menu_split:
            splitText();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 生成時
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true); // Fragment でメニューを使用する場合に
    }

    /**
     * メモを保存して編集を終了する
     */
    private void saveAndFinish() {
        // A plain save returns ACTION_CHANGE with the current title, body and item id.
        String title = titleEdit.getText().toString();
        String text = textEdit.getText().toString();

        Intent intent = new Intent();
        intent.putExtra(KEY_ACTION, ACTION_CHANGE);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_TEXT, text);
        intent.putExtra(KEY_ITEMID, requestIntent.getIntExtra(KEY_ITEMID, -1));
        // The selection start is returned as the cursor so the caller can restore it the next time
        // the memo is opened.
        intent.putExtra(KEY_CURSOR, textEdit.getSelectionStart());
        finishWithResult(Activity.RESULT_OK, intent);
    }

    /**
     * メモをファイルにに書き出して共有する
     */
    private void shareText() {
        // Sharing and splitting both stop here, with a toast, when isSuperModeEnabled is false.
        if (!isSuperModeEnabled()) {
            return;
        }
        Settings settings = new Settings(getActivity());
        // When isShareDialogShown() is false the explanation is skipped. Otherwise the dialog's
        // answer arrives in onDialogResult under the tag "extapp".
        if (!settings.isShareDialogShown()) {
            shareViaChooser();
            return;
        }
        final OptionDialog dlg = OptionDialog.newInstance(
                getString(R.string.edit_dialog_shareTitle),
                Html.fromHtml(StringUtils.readRawResource(getActivity(), R.raw.edit_dialog_share)),
                null, false, 0);
        dlg.setCancelable(false);
        dlg.setTargetFragment(this, 0);
        dlg.show(getParentFragmentManager(), "extapp");
    }

    private void shareAsFile() {
        // The file content is the prefix, a space and the encoded title, then a blank line and the
        // body. With prefix P, title "a\nb" and body "x", the file holds "P a↵b\n\nx"; with an
        // empty body it holds only "P a↵b".
        final String filePath = folderPath + "/" + fileName;

        final String title = titleEdit.getText().toString();
        final String text = textEdit.getText().toString();

        // 書き出すテキストファイルの組み立て
        String text0 = encodeText(title); // 第1行は 変換されたタイトル
        String text1 = titlePrefix + " " + text0;
        String text2 = text1;
        if (text.length() > 0) {
            text2 = text1 + "\n" + "\n" + text;
        }//if タイトルだけの場合は2行目の改行を省略

        FileDisplayUtil util = new FileDisplayUtil(getActivity());
        util.writeFile(filePath, text2, "UTF-8", new FileDisplayUtil.WriteCallback() {
            @Override
            public void onWrite(FileDisplayUtil.FileResult result) {
                // A null result means the write did not succeed, so nothing is launched and
                // externalFilePath stays unchanged.
                if (result == null) {
                    return;
                }
                // Recorded before launching, so that returning to the fragment makes onResume read
                // the file back.
                externalFilePath = filePath;
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                String message = null;
                // An explicit target uses the configured app's label in the error toast; otherwise
                // a generic message is used.
                if (sharePackageName != null) {
                    intent.setClassName(sharePackageName, shareActivityName);
                    message = String.format(getString(R.string.edit_share_errorMessage), shareAppName);
                } else {
                    message = getString(R.string.edit_share_errorMessage2);
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    intent.setDataAndType(Uri.parse("file://" + filePath), "text/plain");
                } else {
                    File file = new File(filePath);
                    Uri uri =
                            FileProvider.getUriForFile(getActivity(),"jp.garbetia.halnablue.HalnaOutlinerLite.fileprovider",file);
                    intent.setDataAndType(uri, "text/plain");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                // Any failure to start the activity, for example when no app handles the intent,
                // only shows the toast.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void shareViaChooser() {
        // Below Android 7, and when isExtAppDialogShown() is false, the file is shared at once.
        // Otherwise a message is shown first, and onDialogResult calls shareAsFile after it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            shareAsFile();
            return;
        }
        Settings settings = new Settings(getActivity());
        if (!settings.isExtAppDialogShown()) {
            shareAsFile();
            return;
        }
        final OptionDialog dlg = OptionDialog.newInstance(
                null, getString(R.string.edit_extapp_message_for_7), null, false, 0);
        dlg.setCancelable(false);
        dlg.setTargetFragment(this, 0);
        dlg.show(getParentFragmentManager(), "extapp_message_for_7");
    }
    /**
     * スーパーモードであるか チェックと表示
     *
     * @return スーパーモードならtrue
     */
    private boolean isSuperModeEnabled() {
        // Shows the "not in super mode" toast when MainActivity reports no unsaved changes, and
        // returns that same condition.
        if (!mainActivity.hasUnsavedChanges()) {
            Toast.makeText(getActivity(), R.string.edit_NotInSupermode, Toast.LENGTH_LONG) .show();
        }

        return mainActivity.hasUnsavedChanges();
    }

    /**
     * メモを分割する
     */
    private void splitText() {
        if (!isSuperModeEnabled()) {
            return;
        }

        // スレッドを分割する
        int point1 = Math.min(textEdit.getSelectionStart(), textEdit.getSelectionEnd());
        int point2 = Math.max(textEdit.getSelectionStart(), textEdit.getSelectionEnd());
        String text = textEdit.getText().toString();
        // Examples with "abcdef": a cursor at 2 gives "ab"/"cdef"; a cursor at 0 or 6 does
        // nothing. A selection from 0 to 3 gives "abc"/"def"; from 2 to 6 gives "ab"/"cdef"; from
        // 2 to 4 gives "ab"/"cd"/"ef"; from 0 to 6 does nothing.
        if (point1 == point2) {
            // 単純なカーソル位置での分割
            if (point1 == 0) {
                return;
            }
            if (point1 == text.length()) {
                return;
            }
            String question = getString(R.string.edit_dialogue_cursor);
            String text1 = text.substring(0, point1);
            String text2 = text.substring(point1, text.length());
            showSplitDialog(text1, text2, question);
        } else {
            // 選択範囲での分割
            if ((point1 == 0) && (point2 == text.length())) {
                return;
            }
            String question = getString(R.string.edit_dialogue_selection);
            // A selection starting at 0 is split at its end, so the selected text stays in the
            // first part.
            if (point1 == 0) {
                String text1 = text.substring(0, point2);
                String text2 = text.substring(point2, text.length());
                showSplitDialog(text1, text2, question);
            } else {
                String s2 = text.substring(0, point1);
                String s3 = text.substring(point1, point2);
                // A selection reaching the end of the text needs only two parts: the text before
                // it and the selection itself.
                if (point2 == text.length()) {
                    // 2つで足りるなら2つ
                    showSplitDialog(s2, s3, question);
                } else {
                    String s4 = text.substring(point2, text.length());
                    // 2つでは足りないなら3つ
                    showSelectionSplitDialog(s2, s3, s4);
                }
            }
        }
    }

    /**
     * ダイアログが閉じられた
     *
     */
    @Override
    public void onDialogDismissed(String tag) {
    }

    /**
     * ダイアログの選択結果を返す
     *
     */
    @Override
    public void onDialogResult(boolean positive, String tag) {
        // For both dialogs, a positive answer only suppresses the dialog next time; the share
        // continues either way, "extapp" to the chooser step and the Android 7 message to the file
        // share.
        if ("extapp".equals(tag)) {
            // 外部アプリで共有する
            if (positive) {
                Settings settings = new Settings(getActivity());
                settings.disableShareDialog();
            }
            shareViaChooser();
        } else
        if ("extapp_message_for_7".equals(tag)) {
            if (positive) {
                Settings settings = new Settings(getActivity());
                settings.markExtAppShown();
            }
            shareAsFile();
        }
    }

    // not utilized
    @Override
    public void onDialogChoice(boolean checked, String tag) {
    }

    /**
     * ボタンがクリックされた
     */
    @Override
    public void onClick(View v) {
        // Cancel goes through requestClose so that unsaved edits get the discard prompt.
        switch (v.getId()) {
        case R.id.edit_buttonOk:
            saveAndFinish();
            break;
        case R.id.edit_buttonCancel:
            requestClose();
            break;
        }
    }

    private void requestClose() {
        // The negative button has no listener, so choosing it just dismisses the prompt and keeps
        // editing.
        if (textChanged) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.edit_dialogueCansel_title);
            builder.setMessage(R.string.edit_dialogueCansel_message);
            builder.setPositiveButton(R.string.edit_dialog_discard,
                    new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            finishWithResult(Activity.RESULT_CANCELED, null);
                        }
                    }
            );
            builder.setNegativeButton(R.string.edit_dialog_cancel,
                    null);
            builder.show();
        } else {
            finishWithResult(Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * キーイベントからショートカット操作をチェックする
     *
     * @param event
     *            キーイベント
     * @return 呼び出し元にキーイベントを処理済みとして返す場合にtrue
     */
    public boolean handleKeyEvent(KeyEvent event) {
        // Only key-down events are handled, so each press acts once and its key-up goes back to
        // the caller.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        // Back is handled before shortcuts and works even while shortcuts is null.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            requestClose();
            return true;
        }
        if (shortcuts == null) {
            return false;
        }
        int id;
        // Shortcut ids 0, 1 and 2 map to save, split and share; any other id leaves the event to
        // the caller.
        id = shortcuts.findIdForKey(event);
        switch (id) {
        case ACTION_CHANGE:
            saveAndFinish();
            break;
        case ACTION_SPLIT:
            splitText();
            break;
        case ACTION_SHARE:
            shareText();
            break;
        default:
            return false;
        }
        return true;
    }

    /**
     * リクエストインテントの外部セット
     *
     * @param intent
     *            セットするインテント
     */
    public void setRequestIntent(Intent intent) {
        requestIntent = intent;
    }

    /**
     * 生成時コールバック
     *
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the views and loadPreferences settings such as cursorAtEnd
        // are ready before loadFromIntent uses them.
        mainActivity = (MainActivity)getActivity();
        mainActivity.setTitle(getString(R.string.edit_ActivityTitle));
        if (savedInstanceState != null) {
            // On recreation the fields keep their text, so only the request, the changed flag, the
            // scroll position and the pending share file are restored from the keys written in
            // onSaveInstanceState.
            requestIntent = savedInstanceState.getParcelable("DATA");
            textChanged = savedInstanceState.getBoolean("CHANGED");
            // 再開後のスクロール位置の復元
            final int scrollY = savedInstanceState.getInt("SCROLL");
            // Scrolling waits until the scroll view has a non-zero height, plus a 200 ms delay,
            // because a scroll requested before layout would have no effect.
            new DelayedRunner(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, scrollY);
                        }
                    }, 200);
                }
            }).runWhen(new DelayedRunner.Condition() {
                @Override
                public boolean check() {
                    return scrollView.getHeight() > 0;
                }
            });
            externalFilePath = savedInstanceState.getString("EXTERNALFILE");
        } else {
            // A fresh start without a request intent has nothing to edit, so the fragment closes
            // as cancelled.
            if (requestIntent == null) {
                finishWithResult(Activity.RESULT_CANCELED, null);
                return;
            }
            loadFromIntent();
        }
    }

    /**
     * インテントからテキストを読み込む
     */
    private void loadFromIntent() {
        String title = requestIntent.getStringExtra(KEY_TITLE);
        String text = requestIntent.getStringExtra(KEY_TEXT);
        textEdit.setText(text);

        mode = requestIntent.getIntExtra(KEY_MODE, MODE_EDIT);

        // Clamps the cursor to the text length; for example, a cursor of 10 on a 4-character body
        // becomes 4.
        int cursor = requestIntent.getIntExtra(KEY_CURSOR, 0);
        if (text.length() < cursor) {
            cursor = text.length();
        }
        int start = requestIntent.getIntExtra(KEY_SELECTION_START, 0);
        int end = requestIntent.getIntExtra(KEY_SELECTION_END, 0);
        // Equal selection ends mean there is no selection, so focus and the keyboard go to the
        // title when it is empty and to the body otherwise. A real selection is restored without
        // showing the keyboard.
        if (start == end) {
            titleEdit.setText(title);
            View viewForShowKeyboard;
            if (title.isEmpty()) {
                titleEdit.requestFocus();
                viewForShowKeyboard = titleEdit;
            } else {
                if (cursorAtEnd) {
                    final int length = textEdit.length();
                    textEdit.setSelection(length);
                    textEdit.requestFocus();
                } else {
                    textEdit.requestFocus();
                    textEdit.setSelection(cursor);
                    // Centres the cursor's line; this returns without scrolling while the body has
                    // no layout yet.
                    scrollToLine(cursor);
                }
                viewForShowKeyboard = textEdit;
            }
            showKeyboard(viewForShowKeyboard);
        } else {
            titleEdit.setText(title);
            textEdit.setSelection(start, end);
            scrollToLine(start);
            textEdit.requestFocus();
        }
        // MODE_SHARE always queues a share, while MODE_EDIT does so only when shareOnOpen is set.
        // The share then runs from onResume.
        switch (mode) {
        case MODE_EDIT:
            if (shareOnOpen) {
                pendingAction = new Runnable() {
                    @Override
                    public void run() {
                        shareText();
                    }};
            }
            break;
        case MODE_SHARE:
            pendingAction = new Runnable() {
                @Override
                public void run() {
                    shareText();
                }};
            break;
        }
        // Cleared last, so setting up the fields does not count as a user edit.
        textChanged = false;
    }

    public void scrollToLine(int cursor) {

        // The layout is null before the first layout pass, so no scroll is done then.
        Layout layout = textEdit.getLayout();
        if (layout == null) {
            return;
        }
        int line = layout.getLineForOffset(cursor);
        int top = layout.getLineTop(line);
        int height = scrollView.getHeight();
        // Puts the line's top at mid-screen: a line top of 900 in a 600 pixel high view scrolls to
        // 600.
        scrollToY(top - height / 2);
    }

    public void scrollToY(int scrollY) {
        scrollView.scrollTo(0, scrollY);
    }

    /**
     * 状態の保存
     *
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each value is read back in onActivityCreated under the same key.
        outState.putInt("SCROLL", scrollView.getScrollY());
        outState.putString("EXTERNALFILE", externalFilePath);
        outState.putBoolean("CHANGED", textChanged);
        outState.putParcelable("DATA", requestIntent);
    }

    /**
     * 環境設定を読み込んで反映する
     */
    public void loadPreferences() {
        SharedPreferences pref = getActivity().getSharedPreferences(Settings.prefName, Context.MODE_PRIVATE);
        Resources res = getResources();
        // With no saved package, the activity name is not used and the share goes to any matching
        // app.
        sharePackageName = pref.getString(Settings.editSharePackName, null);
        shareActivityName = pref.getString(Settings.editShareClassName, null);
        autoSave = pref.getBoolean(Settings.editSaveDirectly, false);
        shareOnOpen = pref.getBoolean(Settings.editShareDirectly, false);

        // シェアアプリ名を取得
        shareAppName = StringUtils.getAppLabel(getActivity(), sharePackageName);
        if (shareAppName == null) {
            shareAppName = getString(R.string.edit_share_unexplained);
        }

        // ボタンの位置
        int buttonPlace = 1;
        buttonPlace = pref.getInt(Settings.editButtonsLocation, buttonPlace);
        switch (buttonPlace) {
        case 0: // ボタンは非表示
            if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
                buttonsLayout.setVisibility(View.GONE);
            }
            break;
        case 1:
            break;
        case 2: // ボタンを上部に移動
            ViewGroup.LayoutParams params = buttonsLayout.getLayoutParams();
            footLayout.removeView(buttonsLayout);
            headLayout.addView(buttonsLayout, params);
            break;
        }
        // 画面の向きに応じてボタンの表示を切り替える
        updateButtonsVisibility();
        // フォント色
        int textColor = pref.getInt(Settings.colorTextFont, res.getColor(R.color.default_textfont));
        // 背景色
        int backgroundColor = pref.getInt(Settings.colorTextBack,
                res.getColor(R.color.default_textbackground));
        // The separator uses the inverted background colour so that it stays visible on any
        // background.
        int spaceColor = StringUtils.invertColor(backgroundColor);
        titleEdit.setTextColor(textColor);
        titleEdit.setBackgroundColor(backgroundColor);
        textEdit.setTextColor(textColor);
        textEdit.setBackgroundColor(backgroundColor);
        separatorView.setBackgroundColor(spaceColor);

        // 行間
        float defaultLineSpacing = Float.parseFloat(getString(R.string.default_linespace));
        float lineSpacing = pref.getFloat(Settings.lineSpace, defaultLineSpacing);
        textEdit.setLineSpacing(0.0f, lineSpacing);

        cursorAtEnd = pref.getBoolean(Settings.setCursorAtEnd, false);

        // フォントサイズ
        float defaultTextSize = Float.parseFloat(getString(R.string.default_textsize));
        float textSize = pref.getFloat(Settings.sizeTextLiner,
                defaultTextSize);
        // The title is 1.3 times the body size; for example, 16 gives 20.8.
        titleEdit.setTextSize(textSize * 1.3f); // タイトルを大きめに表示
        textEdit.setTextSize(textSize);

        // Rebuilt from the stored shortcut string, or from the resource default when none is
        // stored.
        shortcuts = new ShortcutMap();

        // ショートカットキーの読み込み
        String defaultShortcut = getResources().getString(R.string.default_shortcut_edit);
        String edit = pref.getString(Settings.shortcutEdit, defaultShortcut);
        shortcuts.load(edit);
    }

    private void updateButtonsVisibility() {
        // Acts only when "hide buttons in landscape" is enabled and the API level is at least 11.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }
        Settings settings = new Settings(getActivity());
        if (!settings.isEditHideButtonsLandscape()) {
            return;
        }
        Configuration config = getResources().getConfiguration();
        // In portrait the buttons are shown again, unless location 0 keeps them hidden.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            buttonsLayout.setVisibility(View.GONE);
            return;
        }
        if (settings.getEditButtonsLocation() != 0) {
            buttonsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * コンフィギュレーション変更時
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-evaluated on rotation so that the buttons hide or reappear without recreating the
        // view.
        updateButtonsVisibility();
    }
}
