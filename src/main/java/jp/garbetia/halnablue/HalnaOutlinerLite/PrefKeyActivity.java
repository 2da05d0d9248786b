/*
 * Lets the user view and change keyboard shortcuts for two separate action sets, main and edit,
 * each kept in its own ShortcutMap. onCreate loads both maps from shared preferences, falling back
 * to default resource strings. After that, each mode switch, apply, clear or reset changes a map
 * and calls reloadList, which rebuilds the rows for the current mode from a string-array resource
 * and that map. The mode field selects which map and row list every handler uses. Nothing is
 * written to preferences until OK serializes both maps and finishes; Cancel finishes without
 * saving.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class PrefKeyActivity extends Activity {
	// One row: action label, action code and the text of the assigned key
	private class ShortcutEntry {
		public String label = "";
		public int actionCode = 0;
		public String keyText = "";
		/**
		 * A null shortcut means the action has no key, so the row's key column shows empty text.
		 */
		public ShortcutEntry(String label, int actionCode, ShortcutMap.Shortcut s) {
			this.label = label;
			this.actionCode = actionCode;
			this.keyText = s != null ? s.toDisplayString() : "";
		}
	}

	// Adapter for the action list
	private class ShortcutAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// getView reads the items list directly by position, so the rows are built without
			// going through getItem or getItemId.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			ViewHolder holder;

			// A recycled row keeps its ViewHolder in the tag, so findViewById runs only once per
			// inflated row.
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.shortcutkey_item, null);

				holder = new ViewHolder();
				holder.actionView = (TextView) view.findViewById(R.id.keyItem_textViewAction);
				holder.keyView = (TextView) view.findViewById(R.id.keyItem_textViewKey);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.actionView.setText(items.get(position).label);
			holder.keyView.setText(items.get(position).keyText);

			return view;
		}

		/*
		  Cached views of a row
		 */
		private class ViewHolder {
			private TextView actionView;
			private TextView keyView;
		}

		private ArrayList<ShortcutEntry> items;
		private Context context;

		public ShortcutAdapter(Context context, ArrayList<ShortcutEntry> items) {
			this.items = items;
			this.context = context;
		}
	}

	/**
	 * Row order follows the string-array resource, so the list's checked position indexes directly
	 * into the list for the current mode.
	 */
	ArrayList<ShortcutEntry> mainItems = new ArrayList<ShortcutEntry>();
	ArrayList<ShortcutEntry> editItems = new ArrayList<ShortcutEntry>();

	/**
	 * 0 selects main and 1 selects edit; any other value makes the apply, assign and clear
	 * handlers return without acting.
	 */
	private int mode = 0;

	private ListView actionList;

	private CheckBox ctrlCheckBox;
	private CheckBox shiftCheckBox;

	private Spinner keySpinner;

	private Button applyButton;
	private Button clearButton;

	private Button okButton;
	private Button cancelButton;
	private Button defaultButton;

	private RadioGroup modeRadioGroup;

	/**
	 * Working copies of the shortcuts, changed in memory and persisted only by savePreferences.
	 */
	private ShortcutMap mainStore;
	private ShortcutMap editStore;

	/*
	 * Applies the selected key; asks first if the key is already in use
	 */
	private void applyKey() {
		int no = actionList.getCheckedItemPosition();
		// Does nothing when no row is checked.
		if (no == ListView.INVALID_POSITION) return;

		boolean isCtrl = ctrlCheckBox.isChecked();
		boolean isShift = shiftCheckBox.isChecked();
		String name = keySpinner.getSelectedItem().toString();

		boolean already = false;

		// The search covers every action in the current mode's map, including the checked one, so
		// re-applying a row's own key also asks first.
		switch (mode) {
		case 0:
			// Main
			already = mainStore.find(isCtrl, isShift, name) != null;
			break;
		case 1:
			// Edit
			already = editStore.find(isCtrl, isShift, name) != null;
			break;
		default:
			return;
		}

		// For example, if Ctrl+S already belongs to another main action, the dialog appears; OK
		// then runs assignKey, which reads the check boxes and spinner again at that moment.
		if (already) {
			showOverwriteDialog();
		} else {
			assignKey();
		}
	}

	/*
	 * Assigns the selected key to the checked action
	 */
	private void assignKey() {
		int no = actionList.getCheckedItemPosition();
		// The check is repeated here because the overwrite dialog calls this method on its own,
		// after the list may have changed.
		if (no == ListView.INVALID_POSITION) return;

		boolean isCtrl = ctrlCheckBox.isChecked();
		boolean isShift = shiftCheckBox.isChecked();
		String name = keySpinner.getSelectedItem().toString();

		int c = 0;

		switch (mode) {
		case 0:
			// Main
			c = mainItems.get(no).actionCode;
			mainStore.add(isCtrl, isShift, name, c);
			break;
		case 1:
			// Edit
			c = editItems.get(no).actionCode;
			editStore.add(isCtrl, isShift, name, c);
			break;
		default:
			return;
		}

		// setAdapter in reloadList returns the list to the top and clears its checked state, so
		// the first visible row and its pixel offset are saved first and then restored, and the
		// row is checked again. getChildAt(0) relies on at least one row being laid out, which
		// holds while a row is checked.
		int position = actionList.getFirstVisiblePosition();
		int offset = actionList.getChildAt(0).getTop();
		reloadList();
		actionList.setSelectionFromTop(position, offset);
		actionList.setItemChecked(no, true);
	}

	/*
	 * Confirmation dialog for overwriting an assigned key
	 */
	private void showOverwriteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.prefKey_dialog_overwrite_title);
		builder.setMessage(R.string.prefKey_dialog_overwrite_message);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				assignKey();
			}
		});
		// A null listener only dismisses the dialog, leaving the map untouched.
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/*
	 * Removes the key of the checked action
	 */
	private void clearKey() {
		int no = actionList.getCheckedItemPosition();
		if (no == ListView.INVALID_POSITION) return;

		int c = 0;

		switch (mode) {
		case 0:
			// Main
			c = mainItems.get(no).actionCode;
			// Removal is by action code, so the key is cleared from the checked action whatever
			// its modifiers are.
			mainStore.removeById(c);
			break;
		case 1:
			// Edit
			c = editItems.get(no).actionCode;
			editStore.removeById(c);
			break;
		default:
			return;
		}

		int position = actionList.getFirstVisiblePosition();
		int offset = actionList.getChildAt(0).getTop();
		reloadList();
		actionList.setSelectionFromTop(position, offset);
		actionList.setItemChecked(no, true);
	}

	private void showEditMode() {
		// mode must be set before reloadList, because reloadList branches on it.
		mode = 1;
		reloadList();
	}

	private void showMainMode() {
		mode = 0;
		reloadList();
	}

	/*
	 * Switches between main and edit mode
	 */
	private void onModeChanged() {
		int id = modeRadioGroup.getCheckedRadioButtonId();
		// An id matching neither button leaves the mode and list unchanged.
		switch (id) {
		case R.id.radioButtonMain:
			showMainMode();
			break;
		case R.id.radioButtonEdit:
			showEditMode();
			break;
		}
	}

	/*
	 * Confirmation dialog for restoring the default keys
	 */
	private void resetToDefault() {
		AlertDialog.Builder builder = new AlertDialog.Builder(PrefKeyActivity.this);
		builder.setTitle(R.string.prefKey_dialog_default_title);
		builder.setMessage(R.string.prefKey_dialog_default_message);
		// OK reloads both maps from their defaults, not only the current mode's map. The result
		// stays unsaved until OK is pressed on the screen.
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Main
				String defaultK = getString(R.string.default_shortcut_main);
				mainStore.load(defaultK);

				// Edit
				defaultK = getString(R.string.default_shortcut_edit);
				editStore.load(defaultK);

				reloadList();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/*
	 * Saves the shortcuts to the preferences
	 */
	private void savePreferences() {
		// commit writes synchronously, so both strings are stored before the activity finishes.
		SharedPreferences pref = getSharedPreferences(Settings.prefName, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putString(Settings.shortcutMain, mainStore.serialize());
		editor.putString(Settings.shortcutEdit, editStore.serialize());

		editor.commit();
		// The activity closes only after both strings are committed.
		finish();
	}

	/*
	 * Loads the action list for the current mode
	 */
	private void reloadList() {
		String[] action = null;
		int[] code = null;
		int length = 0;

		switch (mode) {
		case 0:
			// Main
			modeRadioGroup.check(R.id.radioButtonMain);
			mainItems.clear();

			action = getResources().getStringArray(R.array.shortcut_main);
			length = action.length;
			String[] _sml = new String[length];
			int[] _smi = new int[length];

			for (int i = 0; i < length; i++) {
				// Each entry must hold a comma: the text before it becomes the code and the text
				// after it the label, so "12,Save" gives code 12 and label "Save". Text after a
				// second comma is dropped.
				String[] ret = action[i].split(",");
				_smi[i] = StringUtils.parseIntOrZero(ret[0], null);
				_sml[i] = ret[1];
			}
			for (int i = 0; i < length; i++) {
				// findById supplies the key currently bound to this code; null yields an empty key
				// column.
				ShortcutMap.Shortcut s = mainStore.findById(_smi[i]);

				mainItems.add(new ShortcutEntry(_sml[i], _smi[i], s));
			}

			// A fresh adapter on every reload is the reason callers restore scroll and check state
			// afterwards.
			ShortcutAdapter adapter = new ShortcutAdapter(this, mainItems);
			// Set the list adapter
			actionList.setAdapter(adapter);
			break;
		case 1:
			// Edit
			modeRadioGroup.check(R.id.radioButtonEdit);
			editItems.clear();

			action = getResources().getStringArray(R.array.shortcut_edit);
			length = action.length;
			String[] _sel = new String[length];
			int[] _sei = new int[length];

			for (int i = 0; i < length; i++) {
				String[] ret = action[i].split(",");
				_sei[i] = StringUtils.parseIntOrZero(ret[0], null);
				_sel[i] = ret[1];
			}
			for (int i = 0; i < length; i++) {
				ShortcutMap.Shortcut s = editStore.findById(_sei[i]);
				editItems.add(new ShortcutEntry(_sel[i], _sei[i], s));
			}

			adapter = new ShortcutAdapter(this, editItems);
			// Set the list adapter
			actionList.setAdapter(adapter);
			break;
		}

		// The Ctrl rule depends on the mode, so it is re-run after each mode change or map change.
		updateModifierState();
	}

	/*
	 * Updates the Ctrl check box
	 *   -> in edit mode these keys always need Ctrl
	 */
	private void updateModifierState() {
		switch (mode) {
		case 1:
			// Edit
			String key = keySpinner.getSelectedItem().toString();
			// The pattern matches one digit, one uppercase letter or one of the four arrow
			// characters. Together with ENTER, SPACE, PAGE_UP and PAGE_DOWN, such keys force Ctrl
			// on and lock the box; for example, "A" in edit mode checks and disables Ctrl.
			if (key.matches("^[0-9A-Z\u2191\u2193\u2192\u2190]$") ||
				key.equals("ENTER") ||
				key.equals("SPACE") ||
				key.equals("PAGE_UP") ||
				key.equals("PAGE_DOWN")) {
				ctrlCheckBox.setChecked(true);
				ctrlCheckBox.setEnabled(false);
			} else {
				// The box is only re-enabled; its checked state stays as it was, possibly still
				// ticked by the rule above.
				ctrlCheckBox.setEnabled(true);
			}
			break;
		default:
			// Main mode places no restriction on Ctrl.
			ctrlCheckBox.setEnabled(true);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.prefKey_activity_title);
		setContentView(R.layout.activity_pref_key);

		// Action list
		actionList = (ListView) findViewById(R.id.listView1);
		// Single choice mode gives getCheckedItemPosition the one row that apply and clear act on.
		actionList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Ctrl/Shift check boxes
		ctrlCheckBox = (CheckBox) findViewById(R.id.key_checkBoxCtrl);
		shiftCheckBox = (CheckBox) findViewById(R.id.key_checkBoxShift);

		// Key spinner
		keySpinner = (Spinner) findViewById(R.id.key_spinnerKeys);
		// Each spinner change re-runs the edit-mode Ctrl rule for the newly selected key.
		keySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateModifierState();
				return;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				;
			}
		});

		applyButton = (Button) findViewById(R.id.key_buttonApply);
		applyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyKey();
			}
		});

		clearButton = (Button) findViewById(R.id.key_buttonClear);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearKey();
			}
		});

		okButton = (Button) findViewById(R.id.key_buttonOk);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				savePreferences();
			}
		});

		cancelButton = (Button) findViewById(R.id.key_buttonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		defaultButton = (Button) findViewById(R.id.key_buttonDefault);
		defaultButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetToDefault();
			}
		});

		modeRadioGroup = (RadioGroup) findViewById(R.id.key_radioGroupMode);
		// The listener is attached before the maps are loaded, but nothing checks a button until
		// after loading.
		modeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Mode switch
				onModeChanged();
			}
		});

		// Load main and edit shortcuts
		mainStore = new ShortcutMap();
		SharedPreferences pref = getSharedPreferences(Settings.prefName, MODE_PRIVATE);
		String defaultShortcut = getString(R.string.default_shortcut_main);
		// The default string is used only when no value has been stored under the key.
		String d = pref.getString(Settings.shortcutMain, defaultShortcut);
		mainStore.load(d);

		editStore = new ShortcutMap();
		defaultShortcut = getString(R.string.default_shortcut_edit);
		d = pref.getString(Settings.shortcutEdit, defaultShortcut);
		editStore.load(d);

		// Start in main mode
		modeRadioGroup.check(R.id.radioButtonMain);
		// If the check above changed the selection, its listener has already loaded main mode.
		// This call runs regardless, so the list is filled either way.
		showMainMode();
	}

}
