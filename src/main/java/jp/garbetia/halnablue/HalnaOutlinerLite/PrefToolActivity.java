/*
 * Lets the user edit four toolbar button sets. Each set is held in toolbarSets as a
 * comma-separated string of view ids and stored in SharedPreferences under Settings.toolbarName
 * plus the set index. The radio group picks the set being edited, and reloadCurrentSet parses that
 * string into currentIds, which backs the ListView. Each add, remove or move changes currentIds,
 * writes it back with saveCurrentSet, notifies the adapter and redraws the preview. Item views,
 * preview buttons and itemNames are all built from the same R.array.buttonSets entries, so their
 * positions line up and each view carries its view id as its tag. Edits stay in memory until OK
 * writes all four strings and closes, and Cancel closes without writing.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Silences the unchecked warnings from the raw ArrayList constructors used in the field
 * initializers below.
 */
@SuppressWarnings("unchecked")
public class PrefToolActivity extends Activity implements View.OnClickListener {
	//[Layout]
	RadioGroup radioGroup;
	LinearLayout previewLayout;
	TextView numberPreview;
	ListView listView;
	Button upButton;
	Button downButton;
	Button addButton;
	Button removeButton;
	Button okButton;
	Button cancelButton;
	Button defaultButton;

	//[Resource]
	private String[] itemNames;

	//[Data]
	private ToolbarAdapter toolbarAdapter;
	//ツールバーのボタンセット
	String[] toolbarSets = new String[4];
	//生成するボタンのキャッシュ
	private ArrayList <Button> buttons = new ArrayList(30);
	//生成するItemのキャッシュ
	private ArrayList <View> itemViews = new ArrayList(30);
	//ListViewに表示する現在のセットのIDリスト
	private ArrayList <Integer> currentIds = new ArrayList();
	/**
	 * Adapter over currentIds: each row is the cached item view whose tag equals the id at that
	 * position, so the list shows one catalog entry per id in the set being edited.
	 */
	private class ToolbarAdapter extends BaseAdapter{
		//リストに表示する候補のviewIdリスト。
		ArrayList<Integer> ids;
		Context context;

		public ToolbarAdapter(Context context, ArrayList<Integer> ids){
			this.context = context;
			this.ids = ids;
		}

		@Override
		public int getCount() {
			return (ids.size());
		}

		/**
		 * Rows carry no item object or stable id, so callers work by position in ids instead.
		 */
		@Override
		public Object getItem(int position) {
			return null;

		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored because each id already owns one cached view. An id that is
			// not in the catalog gets a freshly inflated item layout, with no text set by this
			// code.
			View ret = findItemView(ids.get(position));
			if(ret == null){
				ret = LayoutInflater.from(context).inflate(R.layout.toolbar_setting_item, null);
			}
			return (ret);
		}
	}
	//ボタンを選択した時の処理
	private final RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Switching sets reloads the list from the newly checked set's string and redraws the
			// preview for that set.
			reloadCurrentSet();
			refreshPreview();
		}
	};
	//[Method]
	//Add要求を出した場合、重複チェックを行う
	private void confirmAdd(final int index){
		//既に同じIDが追加済か？
		int sourceId = (Integer) itemViews.get(index).getTag();
		// index is a position in itemNames, which matches the position in itemViews because both
		// come from R.array.buttonSets in the same order. If the id is already in the current set,
		// only a notice is shown. If it is in another set, the user may move it from there to
		// here.
		final int foundSet = findSetContaining(sourceId);
		if(foundSet >= 0){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name);
			if(foundSet == getCurrentSetIndex()){
				//同じボタンセットに登録済の場合
				String msg = "[ " + itemNames[index] + " ] " + getString(R.string.prefToolbar_dialogue_alreadyExist);
				builder.setMessage(msg);
				builder.setPositiveButton(R.string.ok, null);
				builder.show();
				return;
			}
			//違うボタンセットに登録済の場合
			String msg = "[ " + itemNames[index] + " ] " + String.format(
					getString(R.string.prefToolbar_dialogue_AlreadyExistInAnother, foundSet+1));
			builder.setMessage(msg);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The id is dropped from the other set's string before appendItem adds it
					// here, so afterwards only the current set holds it.
					removeIdFromSet(foundSet, (Integer)itemViews.get(index).getTag());
					appendItem(index);
				}
			});
			builder.setNegativeButton(R.string.no, null);
			builder.show();
		}else{
			appendItem(index);
		}
	}
	//指定したIDを指定したButtonSetから削除する
	private void removeIdFromSet(int index, int viewId){
		// Rebuilds the string, keeping every entry that parses to an int other than viewId.
		// Entries that do not parse, such as the empty one from an empty string, are dropped too.
		// For example, removing 7 from "3,7,,9" gives "3,9".
		String currentSet = toolbarSets[index];
		String[] idset = currentSet.split(",");
		String newSet = "";
		for(int i=0; i<idset.length; i++){
			try{
				int id = Integer.parseInt(idset[i]);
				if(id == viewId){
					continue;
				}
			}catch(NumberFormatException e){
				continue;
			}
			if(newSet.length()>0){
				newSet += ",";
			}
			newSet += idset[i];
		}
		toolbarSets[index] = newSet;
	}
	//追加するボタンの選択ダイアログを出す
	private void showAddDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.prefToolbar_dialogue_title);
		// which is the tapped row's position in itemNames, passed on as the catalog index.
		builder.setItems(itemNames, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				confirmAdd(which);
			}
		});
		builder.show();
	}
	//ボタンとして追加
	private void appendItem(int sourceIndex){
		int sourceId = (Integer) itemViews.get(sourceIndex).getTag();
		int position = listView.getCheckedItemPosition();
		int newPosition = 0;
		// Inserts after the checked row, or appends when nothing is checked or the checked
		// position is past the end. For example, with currentIds [4,5,6] and row 1 checked, the id
		// goes in at 2, giving [4,5,X,6]. The new row is then checked, so a following add lands
		// after it.
		if(position == ListView.INVALID_POSITION ||
				currentIds.size() <= position){
			//特に選択状態なし、または範囲外の場合は、末尾に追加
			currentIds.add(sourceId);
			newPosition = currentIds.size() -1 ;
		}else{
			//選択状態あり、の場合はその次に挿入
			currentIds.add(position+1, sourceId);
			newPosition = position + 1;
		}
		// This must run before refreshPreview, which reads toolbarSets rather than currentIds.
		saveCurrentSet();
		toolbarAdapter.notifyDataSetChanged();
		listView.setItemChecked(newPosition, true);
		refreshPreview();
	}
	//指定IDのViewをキャッシュから返す。
	private View findItemView(int index){
		// Linear search of the cached item views for the one tagged with this view id. Returns
		// null when none matches.
		int newPosition = -1;
		//候補Id位置から、該当ボタンのViewIdを探す
		for(int i=0; i<itemViews.size(); i++){
			View view = itemViews.get(i);
			Integer id = (Integer)view.getTag();
			if(id == index){
				newPosition = i;
				break;
			}
		}
		//該当なし
		if(newPosition < 0){
			return null;
		}
		return (itemViews.get(newPosition));
	}
	//選択項目を一つ下に移動する
	private void moveDown(){
		int position = listView.getCheckedItemPosition();
		// Does nothing with no checked row or when the checked row is already last. Otherwise the
		// row swaps with the next one: row 1 of [4,5,6] gives [4,6,5], with row 2 checked.
		if(position == ListView.INVALID_POSITION ||
				currentIds.size()-1 <= position){
			//範囲外の場合は、処理しない
			return;
		}
		Integer id = currentIds.get(position);
		currentIds.remove(position);
		currentIds.add(position+1, id);
		saveCurrentSet();
		toolbarAdapter.notifyDataSetChanged();
		listView.setItemChecked(position+1, true);
		refreshPreview();
	}
	//現在選択しているToolBarセットの位置を返す
	private int getCurrentSetIndex(){
		int ret = 0;
		// Maps the checked radio button to a set index from 0 to 3. Any other id, including no
		// checked button, falls through to 0.
		switch(radioGroup.getCheckedRadioButtonId()){
		case R.id.prefTool_radioButton2:
			ret = 1;
			break;
		case R.id.prefTool_radioButton3:
			ret = 2;
			break;
		case R.id.prefTool_radioButton4:
			ret = 3;
			break;
		}
		return (ret);
	}
	//指定IDのボタンをキャッシュから探す。
	private Button findButtonById(int id){
		int newPosition = -1;
		// Same linear search as findItemView, over the preview buttons.
		for(int i=0; i<buttons.size(); i++){
			Integer j = (Integer)buttons.get(i).getTag();
			if(j == id){
				newPosition = i;
				break;
			}
		}
		//該当なし
		if(newPosition < 0){
			return null;
		}
		return (buttons.get(newPosition));
	}
	//指定idが登録済のToolBarセットを調べる。
	//なければ-1を返す。
	private int findSetContaining(int viewId){
		int ret = -1;
		// Scans sets 0 to 3 in order and returns the first one containing viewId. Entries that
		// fail to parse, like the empty string from a blank set, are skipped.
		for(int i=0; i<4; i++){
			String [] item = toolbarSets[i].split(",");
			for(int j=0; j<item.length; j++){
				try{
					int id = Integer.parseInt(item[j]);
					if(id == viewId){
						ret = i;
						break;
					}
				}catch(NumberFormatException e){
					continue;
				}
			}
			if(ret >= 0){
				break;
			}
		}
		return (ret);
	}
	//ItemViewのキャッシュを生成する
	private void buildItemViews(){
		itemViews.clear();
		String [] items = getResources().getStringArray(R.array.buttonSets);
		for (int i=0; i<items.length; i++){
			// Each entry needs at least three comma-separated fields. Field 0 is the view id kept
			// as the tag, field 1 the action name, and field 2 the name shown as the summary.
			String [] itemName = items[i].split(",");
			int viewId = StringUtils.parseIntOrZero(itemName[0], null);
			String actionName = itemName[1];
			String name = itemName[2];

			LinearLayout buttonV = (LinearLayout) getLayoutInflater().inflate(R.layout.toolbar_setting_item, null);
			buttonV.setTag(viewId);
			TextView textView = (TextView)buttonV.findViewById(R.id.focusable_textviewName);
			textView.setText(actionName);
			textView = (TextView)buttonV.findViewById(R.id.focusable_textviewSummary);
			textView.setText(name);
			itemViews.add(buttonV);
		}
	}
	//Buttonのキャッシュを生成する
	private void buildButtons(){
		buttons.clear();
		String [] items = getResources().getStringArray(R.array.buttonSets);
		for (int i=0; i<items.length; i++){
			String [] itemName = items[i].split(",");
			int viewId = StringUtils.parseIntOrZero(itemName[0], null);
			// Preview buttons are labelled with field 1 and tagged with the same view id, so
			// findButtonById can match ids read from toolbarSets.
			String name = itemName[1];
			Button b = (Button) getLayoutInflater().inflate(R.layout.halna_button, null);
			b.setText(name);
			b.setTag(viewId);
			buttons.add(b);
		}
	}
	//指定したSetが選択されるようにする
	private void selectSet(int index){
		if(index < 0 || index > 4){
			return;
		}
		switch(index){
		case 0:
			radioGroup.check(R.id.prefTool_radioButton1);
			break;
		case 1:
			radioGroup.check(R.id.prefTool_radioButton2);
			break;
		case 2:
			radioGroup.check(R.id.prefTool_radioButton3);
			break;
		case 3:
			radioGroup.check(R.id.prefTool_radioButton4);
			break;
		}
		// Reloads explicitly after checking the radio button. RadioGroup.check does not notify the
		// listener when that button is already checked, so without this the list and preview could
		// stay stale.
		reloadCurrentSet();
		refreshPreview();
	}
	//Itemからアクション名をロード
	private void loadItemNames(){
		String [] items = getResources().getStringArray(R.array.buttonSets);
		itemNames = new String[items.length];
		// itemNames keeps field 2 of each entry at the same index as itemViews and buttons.
		// confirmAdd relies on this when it maps a dialog choice to an item view.
		for (int i=0, j=0; i<items.length; i++, j++){
			String [] itemName = items[i].split(",");
			String name = itemName[2];
			itemNames[j] = name;
		}
	}
	//選択項目をToolBarから削除する
	private void removeSelected(){
		int position = listView.getCheckedItemPosition();
		// Nothing is removed without a checked row or when the list shows no rows. After removal
		// the edited set is written back, and the first row is checked if rows remain.
		if(position == ListView.INVALID_POSITION ||
				listView.getChildCount() == 0){
			//未だ登録がない場合は、処理しない
			return;
		}
		currentIds.remove(position);
		saveCurrentSet();
		toolbarAdapter.notifyDataSetChanged();
		if(listView.getChildCount()>0){
			listView.setItemChecked(0, true);
		}
		refreshPreview();
	}
	private void restoreDefaults(){
		// Replaces all four sets in memory with R.array.default_toolbar, which needs at least four
		// entries, then returns to the first set. Nothing is persisted until OK.
		String [] items = getResources().getStringArray(R.array.default_toolbar);
		for(int i=0; i<4; i++){
			toolbarSets[i] = items[i];
		}
		radioGroup.check(R.id.prefTool_radioButton1);
		reloadCurrentSet();
		refreshPreview();
		return;
	}
	private void savePreferences(){
		// commit writes all four strings synchronously before the activity finishes.
		SharedPreferences preferences = getSharedPreferences(Settings.prefName, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		for(int i=0; i<4; i++){
			editor.putString(Settings.toolbarName + i, toolbarSets[i]);
		}
		editor.commit();
		finish();
	}
	//現在選択されているToolBarを読み込む
	private void reloadCurrentSet(){
		int index = getCurrentSetIndex();
		String [] items = toolbarSets[index].split(",");
		currentIds.clear();
		for(int i=0; i<items.length; i++){
			if(items[i].length() == 0){
				continue;
			}
			// Empty entries are skipped, and an id is kept only when parseIntOrZero sets
			// errorFlag[0].
			boolean [] errorFlag = new boolean[1];
			Integer id = StringUtils.parseIntOrZero(items[i], errorFlag);
			if(errorFlag[0]){
				currentIds.add(id);
			}
		}
		// A new adapter is built over currentIds on every reload. The editing methods later call
		// notifyDataSetChanged on it after changing that list.
		toolbarAdapter = new ToolbarAdapter(getApplicationContext(), currentIds);
		listView.setAdapter(toolbarAdapter);
	}
	//選択項目を一つ上に移動する
	private void moveUp(){
		int position = listView.getCheckedItemPosition();
		// Position 0 and INVALID_POSITION (-1) both stop here. Otherwise the row swaps with the
		// one above: row 2 of [4,5,6] gives [4,6,5], with row 1 checked.
		if(position <= 0){
			//範囲外の場合は、処理しない
			return;
		}
		Integer id = currentIds.get(position);
		currentIds.remove(position);
		currentIds.add(position-1, id);
		saveCurrentSet();
		toolbarAdapter.notifyDataSetChanged();
		listView.setItemChecked(position-1, true);
		refreshPreview();
	}
	//ListViewにおける編集の結果をToolBarに反映する。
	private void saveCurrentSet(){
		int index = getCurrentSetIndex();
		String save = "";
		// Joins currentIds with commas into the current set's slot, so [4,6,5] becomes "4,6,5". An
		// empty list stores an empty string.
		for(int i=0; i<currentIds.size(); i++){
			if(save.length() > 0){
				save += ",";
			}
			save += currentIds.get(i).toString();
		}
		toolbarSets[index] = save;
	}
	//Preview更新
	public void refreshPreview(){
		// Removing all children first detaches the cached buttons so they can be added again. A
		// button still attached, as with an id repeated during one redraw, is skipped by the
		// getParent check.
		previewLayout.removeAllViews();
        int orientation = getResources().getConfiguration().orientation;
		// Portrait shows only the set being edited, labelled with its 1-based number.
		if(orientation == Configuration.ORIENTATION_PORTRAIT){
			int index = getCurrentSetIndex();
			String num = String.format(getString(R.string.prefToolbar_number), Integer.toString(index+1));
			numberPreview.setText(num);
			String[] items = toolbarSets[index].split(",");
			for(int i=0; i<items.length; i++){
				int id = 0;
				try{
					id = Integer.parseInt(items[i]);
				}catch(NumberFormatException e){
					continue;
				}
				Button button = findButtonById(id);
				if(button != null && button.getParent() == null){
					ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					previewLayout.addView(button, p);
				}
			}
		}else{
			//横向きのときは、表示部が長細くなるので上下に2つ、画面の数字は前後2つの番号を表示する。
			int index = getCurrentSetIndex();
			// Sets are shown in pairs, 0 with 1 and 2 with 3. For index 2 or 3, indexUp is 2 and
			// indexDown is 3, the label reads "3 + 4", and both sets' buttons are added to
			// previewLayout one after the other.
			int indexUp = index / 2 * 2;
			int indexDown = indexUp + 1;
			//表示センターから前後2つの番号を表示する。
			String num = String.format(getString(R.string.prefToolbar_number),
					Integer.toString(indexDown) + " + " + Integer.toString(indexDown+1));
			numberPreview.setText(num);
			String[] items = toolbarSets[indexUp].split(",");
			for(int i=0; i<items.length; i++){
				int id = 0;
				try{
					id = Integer.parseInt(items[i]);
				}catch(NumberFormatException e){
					continue;
				}
				Button button = findButtonById(id);
				if(button != null && button.getParent() == null){
					ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					previewLayout.addView(button, p);
				}
			}
			items = toolbarSets[indexDown].split(",");
			for(int i=0; i<items.length; i++){
				int id = 0;
				try{
					id = Integer.parseInt(items[i]);
				}catch(NumberFormatException e){
					continue;
				}
				Button button = findButtonById(id);
				if(button != null && button.getParent() == null){
					ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					previewLayout.addView(button, p);
				}
			}
			
		}
	}
	//[Event]
	@Override
	public void onClick(View v) {
		// Each case returns at once, and clicks from any view other than these seven do nothing.
		switch(v.getId()){
		case R.id.prefTool_buttonCancel:
			finish();
			return;
		case R.id.prefTool_buttonOk:
			savePreferences();
			return;
		case R.id.prefTool_buttonUp:
			moveUp();
			return;
		case R.id.prefTool_buttonDown:
			moveDown();
			return;
		case R.id.prefTool_buttonRemove:
			removeSelected();
			return;
		case R.id.prefTool_buttonAdd:
			showAddDialog();
			return;
		case R.id.prefTool_buttonDefault:
			restoreDefaults();
			return;
		}
	}
	//[Activity Life cycle]
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pref_tool);
		numberPreview = (TextView)findViewById(R.id.prefTool_textviewToolBarNumberPreview);
		previewLayout = (LinearLayout)findViewById(R.id.prefTool_preview);
		upButton = (Button)findViewById(R.id.prefTool_buttonUp);
		downButton = (Button)findViewById(R.id.prefTool_buttonDown);
		addButton = (Button)findViewById(R.id.prefTool_buttonAdd);
		removeButton = (Button)findViewById(R.id.prefTool_buttonRemove);
		okButton = (Button)findViewById(R.id.prefTool_buttonOk);
		cancelButton = (Button)findViewById(R.id.prefTool_buttonCancel);
		defaultButton = (Button)findViewById(R.id.prefTool_buttonDefault);
		upButton.setOnClickListener(this);
		downButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		removeButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		defaultButton.setOnClickListener(this);
		listView = (ListView)findViewById(R.id.prefTool_listView);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Every item click redraws all visible rows.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				((AbsListView)parent).invalidateViews();
			}
		});
		radioGroup = (RadioGroup)findViewById(R.id.prefTool_radioGroup);
		radioGroup.setOnCheckedChangeListener(checkedChangeListener);
		setTitle(R.string.prefToolbar_ActivityTitle);

		SharedPreferences preferences = getSharedPreferences(Settings.prefName, MODE_PRIVATE);
		String[] defaults = getResources().getStringArray(R.array.default_toolbar);
		//設定内容読み込み[Button Group]
		for(int i=0; i<4; i++){
			// A missing preference falls back to the matching R.array.default_toolbar entry, while
			// a stored empty string is kept as an empty set.
			toolbarSets[i] = preferences.getString(Settings.toolbarName + i, null);
			if(toolbarSets[i] == null){
				//設定エラーの場合は、デフォルトを設定
				toolbarSets[i] = defaults[i];
			}
		}
		//キャッシュ生成
		buildItemViews();
		// The item views, buttons and names are built before the first reload, because the adapter
		// and the preview look items up in these caches.
		buildButtons();
		loadItemNames();
		radioGroup.check(R.id.prefTool_radioButton1);
		reloadCurrentSet();
		refreshPreview();
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		for(int i=0; i<4; i++){
			// Replaces the sets loaded from preferences in onCreate with the unsaved edits kept in
			// the bundle. It then reselects the set that was being edited, which reloads the list
			// and the preview.
			toolbarSets[i] = savedInstanceState.getString(Settings.toolBarKey + i);
		}
		int selectedIndex = savedInstanceState.getInt(Settings.selectedListKey);
		selectSet(selectedIndex);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		for(int i=0; i<4; i++){
			outState.putString(Settings.toolBarKey + i, toolbarSets[i]);
		}
		// The bundle keeps the unsaved in-memory sets under Settings.toolBarKey, separate from the
		// preference keys, together with the current set index.
		outState.putInt(Settings.selectedListKey, getCurrentSetIndex());
	}
}
