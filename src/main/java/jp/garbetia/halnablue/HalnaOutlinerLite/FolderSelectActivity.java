/*
 * Lets the user pick a folder on the file-select screen. The filename row and backup list are
 * hidden, and taps on entries never choose anything. OK returns the folder currently shown:
 * currentPath in Internal mode, or the URI string of rootDocument in Removable mode. The title
 * follows the device language, using the Japanese entry for "ja" and the English default
 * otherwise.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FolderSelectActivity extends FileSelectActivity {

    /**
     * Keyed by language code, with one entry for "ja"; the double-brace form creates an anonymous
     * HashMap subclass.
     */
    Map<String, String> localizedTitles = new HashMap<String, String>() {{
        put("ja", "デフォルト フォルダ");
    }};

    String defaultTitle = "Default Folder";

    /**
     * The tap handlers are empty, so the choice is always the folder on display when OK is
     * pressed.
     */
    @Override
    protected void onFileClicked(int position) {
    }

    @Override
    protected void onDocumentClicked(int position) {
    }

    @Override
    protected void onOkClicked() {
        switch (storageMode) {
            case Internal:
                chooseFolder();
                break;
            case Removable:
                chooseDocumentFolder();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getLanguage gives only the language part, so a ja_JP locale yields "ja" and matches the
        // map.
        String lang = Locale.getDefault().getLanguage();
        String title = localizedTitles.get(lang);
        if (title == null) {
            title = defaultTitle;
        }
        setTitle(title);

    }

    @Override
    protected void onExtraSetup() {
        filenameLayout.setVisibility(View.GONE);
        backupFilesContainer.setVisibility(View.GONE);
    }

    private void chooseFolder() {
        Intent intent = new Intent();
        intent.putExtra("directory", currentPath);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void chooseDocumentFolder() {
        Intent intent = new Intent();
        DocumentAccessUtils.getPathSegments(rootDocument);
        // Only the URI string is returned, with no filename extra.
        intent.putExtra("directory", rootDocument.getUri().toString());
        setResult(RESULT_OK, intent);
        finish();
    }
}
