/*
 * Runs the settings screen, where every change is saved as soon as the user makes it. onCreate
 * finds each control and attaches one of several listeners, then calls loadPreferences to copy
 * stored values into the controls. Changes are saved in one of two ways: some handlers edit the
 * SharedPreferences file named Settings.prefName directly and call commit, and others call a
 * setter on the shared Settings helper. Tapping a row opens another activity or a dialog. The
 * folder picker returns its result through onActivityResult with request code 0, which matches the
 * request code used in openFolderSelect.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

public class PrefActivity extends androidx.fragment.app.FragmentActivity implements OnClickListener
{
	/**
	 * Settings helper created in onCreate before any listener can fire; the toolbar, startup,
	 * hide-buttons, capitalization and auto-saving handlers all write through it, and the reset
	 * dialog calls its reset method.
	 */
	private Settings settings;
	
	/**
	 * Rows that act as buttons; each one is routed to this activity's onClick by its view id.
	 */
	LinearLayout defaultDirectoryLayout; 
	LinearLayout appearanceLayout;
	LinearLayout resetHistoryLayout;
	LinearLayout resetPrefLayout;
	LinearLayout privacyPolicyLayout;
	LinearLayout	adConsentLayout;
	LinearLayout aboutLayout;
	TextView defaultFolderText;
	CheckBox cursorCheckBox;
	CheckBox autoEditCheckBox;
	CheckBox autoSaveCheckBox;
	CheckBox underlineCheckBox;
	CheckBox toolbarCheckBox;
	Button toolbarCustomizeButton;
	RadioGroup toolbarSizeGroup;
	private RadioGroup startupActionGroup;
	LinearLayout keyLayout;
	CheckBox shareDirectlyCheckBox;
	CheckBox saveDirectlyCheckBox;
	RadioGroup buttonsLocationGroup;
	CheckBox hideButtonsCheckBox;
	Button selectExtAppButton;
	TextView externalAppText;
	CheckBox autoCapitalizationCheckBox;
	CheckBox autoSavingCheckBox;
	RadioGroup backupGroup;
	LinearLayout backupLayout;
	LinearLayout backupNumberLayout;
	TextView backupNumberText;
	CheckBox autoLinkWebCheckBox;
	CheckBox autoLinkEmailCheckBox;
	CheckBox autoLinkPhoneCheckBox;
	CheckBox autoLinkMapCheckBox;
	private View licenseView;
	
	/**
	 * Despite its name, this listener is attached to toolbarCheckBox and stores toolbar
	 * visibility. It also fires when loadPreferences calls setChecked, which writes the loaded
	 * value straight back.
	 */
	private CompoundButton.OnCheckedChangeListener cursorListener =
		new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
			settings.setToolbarVisible(isChecked);
		}
	};
	
	/**
	 * Maps the selected radio id to 0, 1 or 2, the same codes loadPreferences reads back with 1 as
	 * the default. An unknown id puts nothing in the editor, so the commit changes nothing.
	 */
	private RadioGroup.OnCheckedChangeListener buttonsLocationListener
			= new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup rg, int id) {
			SharedPreferences pref = getSharedPreferences(Settings.prefName, MODE_PRIVATE);
			Editor edit = pref.edit();
			
			// 0: none, 1: bottom, 2: top
			switch (id) {
			case R.id.pref_radioButtonButtonsLocation_None:
				edit.putInt(Settings.editButtonsLocation, 0);
				break;
			case R.id.pref_radioButtonButtonsLocation_Bottom:
				edit.putInt(Settings.editButtonsLocation, 1);
				break;
			case R.id.pref_radioButtonButtonsLocation_Top:
				edit.putInt(Settings.editButtonsLocation, 2);
				break;
			}
			edit.commit();
		}
	};
	
	/**
	 * Second click handler, separate from the activity's onClick, serving the share, save,
	 * underline and external-app controls. It reads each check box's state after the click, so the
	 * stored value equals the new checked state.
	 */
	private OnClickListener clickListener
			= new OnClickListener() {
		@Override
		public void onClick(View view) {
			SharedPreferences pref = getSharedPreferences(Settings.prefName, MODE_PRIVATE);
			Editor edit = pref.edit();
			
			switch (view.getId()) {
			case R.id.pref_checkBoxShareDirectly:
				edit.putBoolean(Settings.editShareDirectly, shareDirectlyCheckBox.isChecked());
				edit.commit();
				break;
			case R.id.pref_checkBoxSaveDirectly:
				edit.putBoolean(Settings.editSaveDirectly, saveDirectlyCheckBox.isChecked());
				edit.commit();
				break;
			case R.id.pref_checkBoxUnderline:
				// This local Settings shadows the activity's field; it writes through a fresh
				// helper for this single change.
				Settings settings = new Settings(PrefActivity.this);
				settings.setEditUnderline(underlineCheckBox.isChecked());
				break;
			case R.id.pref_buttonSelectExtApp:
				selectExternalApp();
				break;						
			}
		}
	};
	
	/**
	 * Only the multiple-backups choice enables the row that sets the backup count. An unknown id
	 * returns before commit, so neither the stored mode nor the row's enabled state changes.
	 */
	private RadioGroup.OnCheckedChangeListener backupListener =
		new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup rg, int id) {
			SharedPreferences pref = getSharedPreferences(Settings.prefName, MODE_PRIVATE);
			Editor edit = pref.edit();
			boolean enabled = false;
			 
			// 0: no backup, 1: single backup, 2: multiple backups
			switch (id) {
			case R.id.pref_radioNoBackup:
				edit.putInt(Settings.autobackup, 0);
				break;
			case R.id.pref_radioSingleBackup:
				edit.putInt(Settings.autobackup, 1);
				break;
			case R.id.pref_radioMultipleBackup:
				edit.putInt(Settings.autobackup, 2);
				enabled = true;
				break;
			default:
				// no effect
				return;
				
			}
			edit.commit();
			backupNumberLayout.setEnabled(enabled);
		}
	};
	
	/**
	 * Every control is looked up and wired before loadPreferences runs at the end. As a result,
	 * the check and setChecked calls made while loading also fire the change listeners, which
	 * store the same values again.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pref);
		setTitle(R.string.pref_ActivityTitle);
		
		Environment.getExternalStorageDirectory().toString();
		
		settings = new Settings(this);
		
		defaultDirectoryLayout = (LinearLayout)findViewById(R.id.pref_defaultDirectory); 
		appearanceLayout = (LinearLayout)findViewById(R.id.pref_appearance); 
		resetHistoryLayout =(LinearLayout)findViewById(R.id.pref_resetHistory);
		adConsentLayout = findViewById(R.id.pref_adconsent);
		privacyPolicyLayout = (LinearLayout)findViewById(R.id.pref_privacypolicy);
		resetPrefLayout =(LinearLayout)findViewById(R.id.pref_resetPref);
		aboutLayout = (LinearLayout)findViewById(R.id.pref_about);
		cursorCheckBox = (CheckBox)findViewById(R.id.pref_checkBoxCursor);
		autoEditCheckBox = (CheckBox)findViewById(R.id.pref_checkBoxAutoEdit);
		autoSaveCheckBox = (CheckBox)findViewById(R.id.pref_checkBoxAutoSave);
		defaultFolderText = (TextView)findViewById(R.id.pref_textViewDefaultFolder);
		
		// These rows and the three check boxes share the activity's own onClick, which tells them
		// apart by view id.
		defaultDirectoryLayout.setOnClickListener(this);
		appearanceLayout.setOnClickListener(this);
		resetHistoryLayout.setOnClickListener(this);
		resetPrefLayout.setOnClickListener(this);
		adConsentLayout.setOnClickListener(this);
		privacyPolicyLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		cursorCheckBox.setOnClickListener(this);
		autoEditCheckBox.setOnClickListener(this);
		autoSaveCheckBox.setOnClickListener(this);

		toolbarCheckBox = findViewById(R.id.pref_checkBoxToolbar);
		toolbarCustomizeButton = findViewById(R.id.pref_buttonToolbarCustomize);
		toolbarSizeGroup = findViewById(R.id.radioGroup_toolbar_size);
		
		toolbarCustomizeButton.setOnClickListener(this);
		toolbarCheckBox.setOnCheckedChangeListener(cursorListener);
		// Radio ids map to the stored sizes 3 and 5; any other id is ignored. loadPreferences only
		// maps 3 and 5 back, so any other stored size leaves the group with no selection.
		toolbarSizeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup rg, int id) {
				// toolbar size: 3 = medium, 5 = large
				switch (id) {
					case R.id.radio_toolbar_size_medium:
						settings.setToolbarSize(3);
						break;
					case R.id.radio_toolbar_size_large:
						settings.setToolbarSize(5);
						break;
				}
			}
		});
		
		keyLayout = (LinearLayout)findViewById(R.id.pref_key);
		keyLayout.setOnClickListener(this);
		
		startupActionGroup = findViewById(R.id.pref_radioGroupStartupAction);
		// Stores the startup choice as a string. On load, any stored value other than NEW_DOCUMENT
		// or SHOW_HISTORY, including null, selects the last-document option.
		startupActionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup rg, int id) {
				String action;
				switch (id) {
					case R.id.pref_radioButtonStartupActionNew:
						action = "NEW_DOCUMENT";
						break;
					case R.id.pref_radioButtonStartupActionHistory:
						action = "SHOW_HISTORY";
						break;
					case R.id.pref_radioButtonStartupActionLast:
						action = "LAST_DOCUMENT";
						break;
					default:
						// no effect
						return;
				}
				settings.setStartupOption(action);
			}
		});
		
		shareDirectlyCheckBox = findViewById(R.id.pref_checkBoxShareDirectly);
		shareDirectlyCheckBox.setOnClickListener(clickListener);
		saveDirectlyCheckBox = findViewById(R.id.pref_checkBoxSaveDirectly);
		saveDirectlyCheckBox.setOnClickListener(clickListener);
		
		buttonsLocationGroup = findViewById(R.id.pref_radioGroupButtonsLocation);
		buttonsLocationGroup.setOnCheckedChangeListener(buttonsLocationListener);
		hideButtonsCheckBox = findViewById(R.id.checkBox_hidebuttons);
		underlineCheckBox = findViewById(R.id.pref_checkBoxUnderline);
		underlineCheckBox.setOnClickListener(clickListener);
		
		// The hide-buttons listener is attached only on API 11 and above; on older devices the box
		// is hidden. loadPreferences still calls setChecked on it in both cases.
		if (11 <= Build.VERSION.SDK_INT) {
			hideButtonsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
					settings.setEditHideButtonsLandscape(isChecked);
				}
			});
		}
		else {
			hideButtonsCheckBox.setVisibility(View.GONE);
		}
		selectExtAppButton = findViewById(R.id.pref_buttonSelectExtApp);
		selectExtAppButton.setOnClickListener(clickListener);
		externalAppText = findViewById(R.id.pref_textViewExternalApplication);
		
		// HONEYCOMB is API 11. Below that level the None option is hidden, so the user can only
		// pick bottom or top, although a stored 0 still checks the hidden button when loading.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			View rb = buttonsLocationGroup.findViewById(R.id.pref_radioButtonButtonsLocation_None);
			rb.setVisibility(View.GONE);
		}
		
		autoCapitalizationCheckBox = (CheckBox)findViewById(R.id.pref_checkBoxAutoCapitalization);
		autoCapitalizationCheckBox.setOnClickListener(this);
		
		autoSavingCheckBox = (CheckBox)findViewById(R.id.checkBox_autosaving);
		autoSavingCheckBox.setOnClickListener(this);
		
		backupLayout = (LinearLayout)findViewById(R.id.pref_layoutBackup);
		backupNumberLayout = (LinearLayout)findViewById(R.id.pref_layoutBackupNumber);
		backupNumberText = (TextView)findViewById(R.id.pref_textViewBackupNumber);
		backupGroup = (RadioGroup)findViewById(R.id.pref_radioGroupBackup);
		backupGroup.setOnCheckedChangeListener(backupListener);
		backupNumberLayout.setOnClickListener(this);
		
		autoLinkWebCheckBox = (CheckBox)findViewById(R.id.pref_checkBoxAutoLinkWeb);
		autoLinkEmailCheckBox = (CheckBox)findViewById(R.id.pref_checkBoxAutoLinkEmail);
		autoLinkPhoneCheckBox = (CheckBox)findViewById(R.id.pref_checkBoxAutoLinkPhone);
		autoLinkMapCheckBox = (CheckBox)findViewById(R.id.pref_checkBoxAutoLinkMap);
		autoLinkWebCheckBox.setOnClickListener(this);
		autoLinkEmailCheckBox.setOnClickListener(this);
		autoLinkPhoneCheckBox.setOnClickListener(this);
		autoLinkMapCheckBox.setOnClickListener(this);
		
		licenseView = findViewById(R.id.pref_license);
		licenseView.setOnClickListener(this);
		// Must stay last, because loadPreferences touches nearly every field assigned above;
		// calling it earlier would dereference fields that are still null.
		loadPreferences();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the only one this activity starts with; a cancelled picker or any
		// other result leaves the stored folder unchanged.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			onFolderSelected(data);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.pref_defaultDirectory:
			openFolderSelect();
			break;
		case R.id.pref_appearance:
			Intent intent = new Intent(this, PrefAppearanceActivity.class);
			startActivity(intent);
			break;
		case R.id.pref_resetHistory:
			showResetHistoryDialog();
			break;
		case R.id.pref_resetPref:
			showResetPrefDialog();
			break;
		case R.id.pref_adconsent:
			// When consent is required, the form is shown, and the Runnable passed with it opens
			// the store through StoreLauncher. Otherwise only a long toast is shown.
			if (ConsentManager.isConsentRequired(this)) {
				ConsentManager manager = new ConsentManager();
				manager.showConsentForm(this, new Runnable() {
					@Override
					public void run() {
						StoreLauncher.openStore(PrefActivity.this);
					}
				});
			} else {
				Toast.makeText(this, R.string.pref_toast_adconsent_out_of_eea, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.pref_privacypolicy:
			{
				// Opens the privacy-policy address from a string resource in whatever app handles
				// ACTION_VIEW for it.
				Intent intentPP = new Intent(Intent.ACTION_VIEW,
						Uri.parse(getString(R.string.url_privacy_policy)));
				startActivity(intentPP);
			}
			break;
		case R.id.pref_about:
			showAboutDialog();
			break;
		case R.id.pref_checkBoxCursor:
			saveCursor();
			break;
		case R.id.pref_checkBoxAutoEdit:
			saveAutoEdit();
			break;
		case R.id.pref_checkBoxAutoSave:
			saveAutoSave();
			break;
		case R.id.pref_buttonToolbarCustomize:
			startActivity(new Intent(this, PrefToolActivity.class));
			break;
		case R.id.pref_key:
			startActivity(new Intent(this, PrefKeyActivity.class));
			break;
		case R.id.pref_checkBoxAutoCapitalization:
			{
				boolean checked = autoCapitalizationCheckBox.isChecked();
				settings.setAutoCapitalization(checked);
			}
			break;
		case R.id.checkBox_autosaving:
			settings.setAutoSaving(autoSavingCheckBox.isChecked());
			break;
		case R.id.pref_layoutBackupNumber:
			showBackupNumberDialog();
			break;
		case R.id.pref_checkBoxAutoLinkWeb:
			saveAutoLinkWeb();
			break;
		case R.id.pref_checkBoxAutoLinkEmail:
			saveAutoLinkEmail();
			break;
		case R.id.pref_checkBoxAutoLinkPhone:
			saveAutoLinkPhone();
			break;
		case R.id.pref_checkBoxAutoLinkMap:
			saveAutoLinkMap();
			break;
		case R.id.pref_license:
			showLicense();
			break;
		}
	}
	
	/**
	 * Stores the extra named DIRECTORY under Settings.defaultFolder directly, then passes the
	 * extra named directory to Settings.setDefaultFolder. The label is refreshed afterwards from
	 * what Settings reports.
	 */
	private void onFolderSelected(Intent data) {
		SharedPreferences pref = getSharedPreferences(Settings.prefName, MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putString(Settings.defaultFolder, data.getStringExtra("DIRECTORY"));
		edit.commit();
		
		String selected = data.getStringExtra("directory");
		new Settings(this).setDefaultFolder(selected);
		updateDefaultFolderText();
	}
	
	/**
	 * Clamps the count to the range 1 to 100 before saving, so 0 becomes 1 and 250 becomes 100. It
	 * also updates the label, which the count dialog uses to prefill its next opening.
	 */
	private void setBackupNumber(int num) {
		if (num < 1) {
			num = 1;
		}
		if (100 < num) {
			num = 100;
		}
		SharedPreferences pref = getSharedPreferences(Settings.prefName, MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putInt(Settings.autobackupNumber, num);
		edit.commit();
		
		backupNumberText.setText(String.valueOf(num));
	}
	
	/**
	 * Reads the version name from PackageInfo and falls back to 0.0.0 if the package lookup
	 * throws. The result is formatted into the about message and shown in a plain Dialog using the
	 * about layout.
	 */
	@SuppressWarnings("deprecation")
	private void showAboutDialog() {
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}      
		
		String vstr;
		if (info == null) {
			vstr = "0.0.0";
		}
		else {
			vstr = info.versionName;
		}
		Dialog dialog = new Dialog(this);
		String message = String.format(getString(R.string.pref_about_message), vstr);
		
		dialog.setTitle(R.string.pref_about_dialogueTitle);
		dialog.setContentView(R.layout.about);
		((TextView)dialog.findViewById(R.id.about_textViewAppName)).setText(message);
		dialog.show();
	}
	
	/**
	 * Copies stored values into the controls. It runs from onCreate and again after a reset. The
	 * defaults used when a key is missing are: cursor false, auto-edit true, auto-save false,
	 * buttons location 1, backup mode 1 and backup count 10.
	 */
	private void loadPreferences() {
		SharedPreferences pref
				= getSharedPreferences(Settings.prefName, MODE_PRIVATE);

		cursorCheckBox.setChecked(pref.getBoolean(Settings.setCursorAtEnd, false));
		autoEditCheckBox.setChecked(pref.getBoolean(Settings.autoedit, true));
		autoSaveCheckBox.setChecked(pref.getBoolean(Settings.autosave, false));
		
		toolbarCheckBox.setChecked(new Settings(this).isToolbarVisible());
		int toolbarSize = settings.getToolbarSize();
		if (toolbarSize == 3) {
			toolbarSizeGroup.check(R.id.radio_toolbar_size_medium);
		}
		else if (toolbarSize == 5) {
			toolbarSizeGroup.check(R.id.radio_toolbar_size_large);
		}
		
		String startupOption = settings.getStartupOption();
		if ("NEW_DOCUMENT".equals(startupOption)) {
			startupActionGroup.check(R.id.pref_radioButtonStartupActionNew);
		}
		else if ("SHOW_HISTORY".equals(startupOption)) {
			startupActionGroup.check(R.id.pref_radioButtonStartupActionHistory);
		}
		else {
			startupActionGroup.check(R.id.pref_radioButtonStartupActionLast);
		}
		
		shareDirectlyCheckBox.setChecked(pref.getBoolean(Settings.editShareDirectly, false));
		saveDirectlyCheckBox.setChecked(pref.getBoolean(Settings.editSaveDirectly, false));
		
		underlineCheckBox.setChecked(settings.isEditUnderline());
		
		// A stored value outside 0 to 2 matches no case, so the group keeps whatever selection it
		// already had.
		switch (pref.getInt(Settings.editButtonsLocation, 1)) {
		case 0:
			buttonsLocationGroup.check(R.id.pref_radioButtonButtonsLocation_None);
			break;
		case 1:
			buttonsLocationGroup.check(R.id.pref_radioButtonButtonsLocation_Bottom);
			break;
		case 2:
			buttonsLocationGroup.check(R.id.pref_radioButtonButtonsLocation_Top);
			break;
		}
		autoCapitalizationCheckBox.setChecked(settings.isAutoCapitalization());
		hideButtonsCheckBox.setChecked(settings.isEditHideButtonsLandscape());
		
		// The label lookup runs even when no package is stored. It is only shown when a package
		// name exists; if the label comes back null, a fallback string is shown instead.
		String sharePN = pref.getString(Settings.editSharePackName, null);
		String appLabel = StringUtils.getAppLabel(getApplicationContext(), sharePN);
		if (sharePN != null) {
			if (appLabel == null) {
				appLabel = getString(R.string.pref_edit_unexplained);
			}
			externalAppText.setText(appLabel);
		}
		else {
			externalAppText.setText(getString(R.string.pref_edit_not_specified));
		}
		
		autoSavingCheckBox.setChecked(settings.isAutoSaving());
		
		// Only mode 2 enables the backup-count row. A value outside 0 to 2 changes neither the
		// group nor the row.
		switch (pref.getInt(Settings.autobackup, 1)) {
		case 0:
			backupGroup.check(R.id.pref_radioNoBackup);
			backupNumberLayout.setEnabled(false);
			break;
			
		case 1:
			backupGroup.check(R.id.pref_radioSingleBackup);
			backupNumberLayout.setEnabled(false);
			break;
		
		case 2:
			backupGroup.check(R.id.pref_radioMultipleBackup);
			backupNumberLayout.setEnabled(true);
			break;
		}
		
		// The count is shown as stored, without the 1 to 100 clamp that setBackupNumber applies.
		int autobackupNumber = pref.getInt(Settings.autobackupNumber, 10);
		backupNumberText.setText(String.valueOf(autobackupNumber));
		
		String autobackupDir = pref.getString(Settings.autobackupDirectory, "");
		if (!StringUtils.takeLast(autobackupDir, 1).equals("/")) {
			autobackupDir = autobackupDir + "/";
		}
		
		autoLinkWebCheckBox.setChecked(pref.getBoolean(Settings.autolinkWeb, false));
		autoLinkEmailCheckBox.setChecked(pref.getBoolean(Settings.autolinkEmail, false));
		autoLinkPhoneCheckBox.setChecked(pref.getBoolean(Settings.autolinkPhone, false));
		autoLinkMapCheckBox.setChecked(pref.getBoolean(Settings.autolinkMap, false));
		
		updateDefaultFolderText();
	}
	
	/**
	 * Each save helper writes one boolean under its own key and uses commit, which writes
	 * synchronously on the UI thread.
	 */
	private void saveCursor() {
		SharedPreferences pref
				= getSharedPreferences(Settings.prefName, MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putBoolean(Settings.setCursorAtEnd, cursorCheckBox.isChecked());
		edit.commit();
	}
	
	private void saveAutoEdit() {
		SharedPreferences pref
				= getSharedPreferences(Settings.prefName, MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putBoolean(Settings.autoedit, autoEditCheckBox.isChecked());
		edit.commit();
	}
	
	private void saveAutoSave() {
		SharedPreferences pref
				= getSharedPreferences(Settings.prefName, MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putBoolean(Settings.autosave, autoSaveCheckBox.isChecked());
		edit.commit();
	}
	
	/**
	 * The four auto-link helpers follow the same pattern, each reading only its own check box and
	 * key.
	 */
	private void saveAutoLinkWeb() {
		SharedPreferences pref
				= getSharedPreferences(Settings.prefName, MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putBoolean(Settings.autolinkWeb, autoLinkWebCheckBox.isChecked());
		edit.commit();
	}

	private void saveAutoLinkPhone() {
		SharedPreferences pref
				= getSharedPreferences(Settings.prefName, MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putBoolean(Settings.autolinkPhone, autoLinkPhoneCheckBox.isChecked());
		edit.commit();
	}

	private void saveAutoLinkMap() {
		SharedPreferences pref
				= getSharedPreferences(Settings.prefName, MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putBoolean(Settings.autolinkMap, autoLinkMapCheckBox.isChecked());
		edit.commit();
	}

	private void saveAutoLinkEmail() {
		SharedPreferences pref
				= getSharedPreferences(Settings.prefName, MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putBoolean(Settings.autolinkEmail, autoLinkEmailCheckBox.isChecked());
		edit.commit();
	}
	
	/**
	 * History is cleared through HistoryStore only when the user presses OK; the cancel button has
	 * no listener and just dismisses the dialog.
	 */
	private void showResetHistoryDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		
		ad.setTitle(R.string.pref_resetHistory_dialogueTitle);
		ad.setMessage(R.string.pref_resetHistory_dialogueMessage);
		ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				HistoryStore historyStore = new HistoryStore(getApplicationContext());
				historyStore.clearAll();
			}
		});
		ad.setNegativeButton(R.string.cancel, null);
		ad.show();
	}
	
	/**
	 * After settings.reset, loadPreferences refreshes the controls. The radio and checked-change
	 * listeners then fire and store the reset values again.
	 */
	private void showResetPrefDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		
		ad.setTitle(R.string.pref_resetPref_dialogueTitle);
		ad.setMessage(R.string.pref_resetPref_dialogueMessage);
		ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				settings.reset();
				loadPreferences();
			}
		});
		ad.setNegativeButton(R.string.cancel, null);
		ad.show();
	}
	
	/**
	 * The number field accepts digits only, at most 3 characters, and is prefilled from the
	 * current label. On OK, a value up to 999 is parsed and clamped by setBackupNumber. An empty
	 * field makes parseInt throw, which is caught, so the stored count stays unchanged.
	 */
	private void showBackupNumberDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		
		ad.setTitle(R.string.pref_backup_numberDialogTitle);

		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setLines(1);
		InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(3) };
		input.setFilters(filters);
		input.setGravity(Gravity.RIGHT);
		input.setText(backupNumberText.getText().toString());
		ad.setView(input);

		ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int num;
				try {
					num = Integer.parseInt(input.getText().toString());
					setBackupNumber(num);
				} catch (NumberFormatException exc) {
				}
			}
		});
		ad.show();
	}
	
	/**
	 * Passes the current default folder as default_directory and starts the picker with request
	 * code 0, the code onActivityResult checks for.
	 */
	private void openFolderSelect() {

		Settings setting = new Settings(this);
		String defFolder = setting.getDefaultFolder();

		Intent intent = new Intent(this, FolderSelectActivity.class);
		intent.putExtra("default_directory", defFolder);
		startActivityForResult(intent, 0);
	}
	
	/**
	 * Reads the folder back from Settings rather than the raw preference, and converts it with
	 * TextUtils.getFullPathText before showing it.
	 */
	private void updateDefaultFolderText() {
		Settings setting = new Settings(this);
		String folder = setting.getDefaultFolder();
		folder = TextUtils.getFullPathText(this, folder);
		defaultFolderText.setText(folder);
	}
	
	/**
	 * Reads the license text from a raw resource, converts its HTML with Html.fromHtml, and passes
	 * the keyword-and-span pairs to StringUtils.applyMarkupSpans. The result is shown in a
	 * cancelable ConfirmDialog with no title and no listener.
	 */
	private void showLicense() {
		String license = StringUtils.readRawResource(this, R.raw.license);
		SpannableStringBuilder message = new SpannableStringBuilder();
		message.append(Html.fromHtml(license));
		
		// keywords in the licence text that open the full licence texts
		Pair[] spans = new Pair[] {
				new Pair("MPL", new MplLicenseSpan()),
				new Pair("APACHE", new ApacheLicenseSpan()),
				new Pair("KXML", new KxmlLicenseSpan()),
		};
		CharSequence text = StringUtils.applyMarkupSpans(message, spans);
		
		ConfirmDialog dialog = ConfirmDialog.newInstance(null, text, 1);
		dialog.setListener(null);
		dialog.setCancelable(true);
		
		dialog.show(getSupportFragmentManager(), null);
	}
	
	/**
	 * Builds an ACTION_VIEW intent for text/plain and lets AppChooserDialog offer the apps that
	 * can handle it. Before API 24 (N) the data string uses the file scheme, and from N on it uses
	 * the content scheme. The editor is final so the selection callback can use it later.
	 */
	private void selectExternalApp() {
		SharedPreferences pref
				= getSharedPreferences(Settings.prefName, MODE_PRIVATE);
		final Editor edit = pref.edit();
		
		Intent viewText = new Intent(Intent.ACTION_VIEW);
		String scheme = (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) ? "file://.*\\.txt" : "content://.*\\.txt";
		viewText.setDataAndType(Uri.parse(scheme), "text/plain");
		
		AppChooserDialog d = new AppChooserDialog(this, viewText);
		d.setTitle(R.string.pref_edit_dialogTitle);
		d.setOnAppSelectedListener(new AppChooserDialog.AppSelectedListener() {
			@Override
			public void onAppSelected(AppChooserDialog.AppInfo appInfo) {
				String packName = null;
				String className = null;
				String appLabel = null;
				
				// A null appInfo leaves both names null. putString with null removes the key, and
				// the label then shows the not-specified text, matching how loadPreferences treats
				// a missing package.
				if (appInfo != null) {
					packName = appInfo.packageName;
					className = appInfo.activityName;
				}
				edit.putString(Settings.editSharePackName, packName);
				edit.putString(Settings.editShareClassName, className);
				edit.commit();
				
				// Same label rule as loadPreferences: a known package with no label shows the
				// fallback string.
				appLabel = StringUtils.getAppLabel(getApplicationContext(),
						packName);
				if (packName != null) {
					if (appLabel == null) {
						appLabel = getString(R.string.pref_edit_unexplained);
					}
					externalAppText.setText(appLabel);
				}
				else {
					externalAppText.setText(getString(R.string.pref_edit_not_specified));
				}
			}
		});
		// Adds an extra entry with the none label to the chooser, in addition to the apps built
		// from the intent.
		d.addCustomEntry(getString(R.string.pref_edit_dialogOptionNone));
		d.show();
	}
	
	/**
	 * The three span classes differ only in the raw resource they read; each click opens that full
	 * license text in its own cancelable ConfirmDialog.
	 */
	private class MplLicenseSpan extends ClickableSpan {
		@Override
		public void onClick(View widget) {
			String license = StringUtils.readRawResource(PrefActivity.this,
					R.raw.mozilla_public_license1_1);
			ConfirmDialog dialog = ConfirmDialog.newInstance(null, license, 1);
			dialog.setListener(null);
			dialog.setCancelable(true);
			
			dialog.show(getSupportFragmentManager(), null);
		}
	}
	
	private class ApacheLicenseSpan extends ClickableSpan {
		@Override
		public void onClick(View widget) {
			String license = StringUtils.readRawResource(PrefActivity.this,
					R.raw.apache_license2_0);
			ConfirmDialog dialog = ConfirmDialog.newInstance(null, license, 1);
			dialog.setListener(null);
			dialog.setCancelable(true);
			
			dialog.show(getSupportFragmentManager(), null);
		}
	}
	
	private class KxmlLicenseSpan extends ClickableSpan {
		@Override
		public void onClick(View widget) {
			String license = StringUtils.readRawResource(PrefActivity.this,
					R.raw.kxml_license);
			ConfirmDialog dialog = ConfirmDialog.newInstance(null, license, 1);
			dialog.setListener(null);
			dialog.setCancelable(true);

			dialog.show(getSupportFragmentManager(), null);
		}
	}
}
