/*
 * Wraps the app's private "PREF" SharedPreferences with typed getters and setters, and each setter
 * writes through one shared Editor and commits at once. Getters supply a fallback default when a
 * key is absent. Enum choices are stored by ordinal and mapped back through values(). A separate
 * "APPLICATION" preferences file holds only the last seen version code, which updateStoredVersion
 * compares and replaces and clearVersion removes. reset clears every key in PREF, then
 * initDefaults seeds the default folder and backup count again.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.os.Environment;

import java.io.File;

import jp.garbetia.halnablue.HalnaOutlinerLite.format.ExportFormat;
import jp.garbetia.halnablue.HalnaOutlinerLite.format.ImportFormat;

public class Settings {
	private SharedPreferences prefs;
	/**
	 * One Editor, taken in the constructor, is reused by every setter; each put is followed by
	 * commit, so no edit is left pending between calls.
	 */
	private Editor editor;
	private Resources resources;
	private Context context;

	// KEY
	static String autolinkWeb = "AUTOLINK_WEB";
	static String autolinkEmail = "AUTOLINK_EMAIL";
	static String autolinkPhone = "AUTOLINK_PHONE";
	static String autolinkMap = "AUTOLINK_MAP";
	static String autobackup = "AUTOBACKUP";
	static String autobackupDirectory = "AUTOBACKUP_DIRECTORY";
	static String autobackupNumber = "AUTOBACKUP_NUMBER";
	static String colorDialog = "COLOR_DIALOG";
	static String colorNodeBack = "COLOR_NODE_BACK";
	static String colorNodeFont = "COLOR_NODE_FONT";
	static String colorTextBack = "COLOR_TEXT_BACK";
	static String colorTextFont = "COLOR_TEXT_FONT";
	static String colorSelected = "COLOR_SELECTED";
	static String colorMark = "COLOR_MARK";
	static String colorSeparator = "COLOR_SEPARATOR";
	static String colorExpand = "COLOR_EXPAND";
	static String colorToolbar = "COLOR_TOOLBAR";
	static String swButtonPortX = "SW_BUTTON_PORT_X";
	static String swButtonPortY = "SW_BUTTON_PORT_Y";
	static String swButtonLandX = "SW_BUTTON_LAND_X";
	static String swButtonLandY = "SW_BUTTON_LAND_Y";
	static String swButtonColor = "SW_BUTTON_COLOR";
	static String swButtonSize = "SW_BUTTON_SIZE";
	static String shortcutMain = "SHORTCUT_MAIN";
	static String shortcutEdit = "SHORTCUT_EDIT";
	static String setCursorAtEnd = "SET_CURSOR_AT_END";
	static String autoedit = "AUTOEDIT";
	static String autosave = "AUTOSAVE";
	static String editButtonsLocation = "EDIT_BUTTONS_LOCATION";
	static String editShareDirectly = "EDIT_SHARE_DIRECTLY";
	static String editSaveDirectly = "EDIT_SAVE_DIRECTLY";
	static String editSharePackName = "EDIT_SHARE_PACKNAME";
	static String editShareClassName = "EDIT_SHARE_CLASSNAME";
	static String editShareDontShowDialog = "EDIT_SHARE_DONTSHOWDIALOG";
	static String doNotShowDialogExt = "DO_NOT_SHOW_DIALOG_EXT";
	static String trySuper = "TRY_SUPER";

	/**
	 * Name of the preferences file that all instance getters and setters use; applicationName
	 * names a second file used only for the version code.
	 */
	static String prefName = "PREF";
	static String applicationName = "APPLICATION";
	static String toolbarName = "TOOLBAR";
	static String versionKey = "VERSION";
	static String sizeTitleTree = "SIZE_TITLE_TREE";
	static String saveSerialize = "saveSerialize";
	static String sizeTextLiner = "SIZE_TEXT_LINER";
	static String toolBarKey = "ToolBar";
	static String lineSpace = "LINE_SPACE";
	static String selectedListKey = "SelectedList";
	static String toolbarCountPort = "TOOLBAR_COUNT_PORT";
	static String holKey = "hol";
	static String toolbarCountLand = "TOOLBAR_COUNT_LAND";
	static String autoCapitalization = "AUTO_CAPITALIZATION";
	static String defaultFolder = "DEFAULT_FOLDER";
	static String indentKey = "INDENT";
	static String currentFile = "CURRENT_FILE";
	static String wordwrap = "WORDWRAP";
	static String stylePort = "STYLE_PORT";
	static String wordwrapLength = "WORDWRAP_LENGTH";
	static String styleLand = "STYLE_LAND";
	static String panePortWidth = "PANE_WIDTH_PORT";
	static String panePortHeight = "PANE_HEIGHT_PORT";
	static String paneLandWidth = "PANE_WIDTH_LAND";
	static String paneLandHeight = "PANE_HEIGHT_LAND";
	static String toolbarVisibility = "TOOLBAR_VISIBILITY";

	/**
	 * These keys, unlike the static ones above, are reachable only inside this class.
	 */
	private String editUnderline = "EDIT_UNDERLINE";
	private String importType = "IMPORT_TYPE";
	private String importEncoding = "IMPORT_ENCODING";
	private String exportType = "EXPORT_TYPE";
	private String exportEncoding = "EXPORT_ENCODING";
	private String exportLinefeed = "EXPORT_LINEFEED";

	public Settings(Context context) {
		prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		editor = prefs.edit();
		resources = context.getResources();
		this.context = context;
	}

	boolean isEditUnderline() {
		return prefs.getBoolean(editUnderline, true);
	}

	public String getStartupOption() {
		return prefs.getString("STARTUP_OPTION", "LAST_DOCUMENT");
	}

	/**
	 * The stored key records suppression, so the result is inverted: an absent key (default false)
	 * means the dialog is shown, and disableShareDialog sets it to true to hide it.
	 */
	public boolean isShareDialogShown() {
		return !prefs.getBoolean(editShareDontShowDialog, false);
	}

	/**
	 * Same inverted pattern as the share dialog; markExtAppShown writes true, after which this
	 * returns false.
	 */
	public boolean isExtAppDialogShown() {
		return !prefs.getBoolean("show_extapp_for_7", false);
	}

	/**
	 * Removes the stored version code, so the next updateStoredVersion call reads 0 and saves the
	 * installed code as if it were new.
	 */
	public void clearVersion() {
		SharedPreferences sp = context.getSharedPreferences(applicationName,
				Context.MODE_PRIVATE);
		sp.edit().remove(versionKey).commit();
	}

	public void setExportLinefeed(int value) {
		editor.putInt(exportLinefeed, value).commit();

	}

	public String getCurrentFile() {
		return prefs.getString(currentFile, null);
	}

	public void setCurrentFile(String value) {
		editor.putString(currentFile, value);
		editor.commit();
	}

	public void setExportType(ExportFormat value) {
		// The value is saved as an ordinal, so it depends on the constant order in ExportFormat;
		// for example OPML2 is saved as 2.
		int v = value.ordinal();
		editor.putInt(exportType, v).commit();
	}

	public void setImportType(ImportFormat value) {
		// Saved as an ordinal, so reordering ImportFormat changes what earlier saved values mean.
		int v = value.ordinal();
		editor.putInt(importType, v).commit();
	}

	public void setAutoCapitalization(boolean value) {
		editor.putBoolean(autoCapitalization, value).commit();

	}

	public void setToolbarSize(int value) {
		editor.putInt("TOOLBAR_SIZE", value);
		editor.commit();
	}

	public void setDefaultFolder(String value) {
		editor.putString(defaultFolder, value).commit();
	}

	public void setAutoSaving(boolean value) {
		editor.putBoolean("AUTO_SAVING", value);
		editor.commit();
	}

	public boolean isIndent() {
		return prefs.getBoolean(indentKey, true);
	}

	public void disableShareDialog() {
		editor.putBoolean(editShareDontShowDialog, true);
		editor.commit();
	}

	public void setViewMode(int value) {
		editor.putInt("VIEW_MODE", value);
		editor.commit();
	}

	public void setExportEncoding(String value) {
		editor.putString(exportEncoding, value).commit();
	}

	public void setIndent(boolean value) {
		editor.putBoolean(indentKey, value).commit();
	}

	public void markExtAppShown() {
		editor.putBoolean("show_extapp_for_7", true).commit();
	}

	public void setWordwrapLength(int value) {
		editor.putInt(wordwrapLength, value).commit();
	}

	public void setImportEncoding(String value) {
		editor.putString(importEncoding, value).commit();
	}

	public void setWordwrap(boolean value) {
		editor.putBoolean(wordwrap, value).commit();
	}

	public void setStartupOption(String startupOpt) {
		editor.putString("STARTUP_OPTION", startupOpt).commit();

	}

	public void setEditHideButtonsLandscape(boolean value) {
		editor.putBoolean("EDIT_HIDE_BUTTONS_LANDSCAPE", value);
		editor.commit();
	}

	/**
	 * Returns the stored value directly, true when absent; setDoNotShowDialogExt writes the same
	 * key unchanged.
	 */
	public boolean isExtDialogEnabled() {
		return prefs.getBoolean(doNotShowDialogExt, true);
	}

	public void setDoNotShowDialogExt(boolean value) {
		editor.putBoolean(doNotShowDialogExt, value);
		editor.commit();
	}

	public boolean isTrySuper() {
		return prefs.getBoolean(trySuper, false);
	}

	void setEditUnderline(boolean value) {
		editor.putBoolean(editUnderline, value).commit();
	}

	public boolean isWordwrap() {
		return prefs.getBoolean(wordwrap, true);
	}

	/**
	 * Returns the version code stored before this call (0 if none) and saves the installed code
	 * whenever the two differ.
	 */
	public int updateStoredVersion() {
		// 現在のバージョンを取得
		PackageInfo info;
		int currentVersionCode = 0;

		try {
			info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
			// If the package lookup fails, currentVersionCode stays 0, and 0 is compared against
			// the stored code.
			info = null;
			e.printStackTrace();
		}

		if (info != null) {
			currentVersionCode = info.versionCode;
		}

		// 保存されているバージョンを取得
		SharedPreferences sharedPrefApp;
		sharedPrefApp = context.getSharedPreferences(
				Settings.applicationName, Context.MODE_PRIVATE);
		int storedVersionCode = sharedPrefApp.getInt(Settings.versionKey, 0);

		// バージョンが一致していない場合は、現在のバージョンを保存
		if (currentVersionCode != storedVersionCode) {
			Editor editorApp = sharedPrefApp.edit();
			editorApp.putInt(Settings.versionKey, currentVersionCode);
			editorApp.commit();
		}
		return storedVersionCode;
	}

	public void setToolbarVisible(boolean value) {
		editor.putBoolean(toolbarVisibility, value);
		editor.commit();
	}

	public int getAutobackupNumber() {
		return prefs.getInt(autobackupNumber, 10);
	}

	public void setTrySuper(boolean value) {
		editor.putBoolean(trySuper, value);
		editor.commit();
	}

	public int getAutobackup() {
		return prefs.getInt(autobackup, 1);
	}

	/**
	 * Uses the saved folder only when TextUtils.isFolderAvailable accepts it; otherwise it builds
	 * the fallback path from external storage and the defalutFolder string resource.
	 */
	public String getDefaultFolder() {
		String path = prefs.getString(defaultFolder, null);
		if (path != null) {
			if (TextUtils.isFolderAvailable(context, path))
				return path;
		}
		path = Environment.getExternalStorageDirectory().getPath() + "/"
				+ resources.getString(R.string.defalutFolder);

		File file = new File(path);
		if (!file.exists()) {
			// The mkdir result is not checked, so the fallback path is returned whether or not the
			// folder could be created.
			file.mkdir();
		}
		return path;
	}

	public int getEditButtonsLocation() {
		return prefs.getInt(editButtonsLocation, 1);
	}

	public boolean isEditHideButtonsLandscape() {
		return prefs.getBoolean("EDIT_HIDE_BUTTONS_LANDSCAPE", false);
	}

	public String getExportEncoding() {
		return prefs.getString(exportEncoding, null);
	}

	public int getExportLinefeed() {
		// -1 means no linefeed choice has been saved.
		return prefs.getInt(exportLinefeed, -1);
	}

	public ExportFormat getExportType() {
		// -1 marks that no choice is saved and yields null; otherwise the stored ordinal indexes
		// values(), for example 1 gives OPML1.
		int index = prefs.getInt(exportType, -1);
		if (index < 0)
			return null;
		return ExportFormat.values()[index];
	}

	public String getImportEncoding() {
		return prefs.getString(importEncoding, null);
	}

	public ImportFormat getImportType() {
		// Same scheme as getExportType: a negative value gives null, and any other value indexes
		// ImportFormat.values().
		int it = prefs.getInt(importType, -1);
		if (it < 0)
			return null;
		return ImportFormat.values()[it];
	}

	public int getToolbarSize() {
		return prefs.getInt("TOOLBAR_SIZE", 3);
	}

	public boolean isToolbarVisible() {
		return prefs.getBoolean(toolbarVisibility, true);
	}

	public int getViewMode() {
		return prefs.getInt("VIEW_MODE", 0);
	}

	public int getWordwrapLength() {
		return prefs.getInt(wordwrapLength, 60);
	}

	public boolean isAutoCapitalization() {
		return prefs.getBoolean(autoCapitalization, false);
	}

	public boolean isAutoSaving() {
		return prefs.getBoolean("AUTO_SAVING", true);
	}

	public void reset() {
		// clear wipes every key in PREF, including the dialog flags and the current file;
		// initDefaults then writes back only the default folder and a backup count of 10.
		editor.clear();
		editor.commit();
		initDefaults();
	}

	/**
	 * Seeds only missing values: the folder is written when the key is absent, and the backup
	 * count when the stored int is absent (read as -1) or negative.
	 */
	public void initDefaults() {
		String def = prefs.getString(defaultFolder, null);
		// Builds the same external-storage path that getDefaultFolder falls back to, but neither
		// checks it nor creates it here.
		if (def == null) {
			def = Environment.getExternalStorageDirectory().getPath() + "/"
					+ resources.getString(R.string.defalutFolder);

			editor.putString(defaultFolder, def);
			editor.commit();
		}
		int n = prefs.getInt(autobackupNumber, -1);
		if (n < 0) {
			editor.putInt(autobackupNumber, 10);
			editor.commit();
		}
	}
}
