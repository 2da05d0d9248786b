/*
 * Shows a list of history entries in a dialog and reports the path of the entry the user taps. The
 * constructor wraps a ListView around an adapter that reads the given entry list by position. A
 * tap passes that entry's path to the optional listener and then dismisses the dialog. The
 * listener can be set at any time before the tap, because the click handler reads the field only
 * when the tap happens.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class HistoryDialog extends Dialog {
    private Context context;
    private List<HistoryStore.HistoryEntry> entries;
    private HistoryAdapter adapter;
    private ListView listView;
    private OnPathSelectedListener listener;

    public interface OnPathSelectedListener {
        public abstract void onPathSelected(String path);
    }

    public HistoryDialog(Context context, List<HistoryStore.HistoryEntry> entries) {
        super(context);

        this.context = context;
        this.entries = entries;

        adapter = new HistoryAdapter();
        listView = new ListView(context);
        // The click handler is a field initializer, which Java runs after super(context) and
        // before this body, so it is already set here.
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);

        setContentView(listView);
    }

    public void setOnPathSelectedListener(OnPathSelectedListener listener) {
        this.listener = listener;
    }

    // 履歴リストアダプター
    private class HistoryAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        // コンストラクタ
        public HistoryAdapter() {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so an entry's id changes if the list is reordered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Rows are recycled: a view is inflated only when no convertView is given, and both
            // text views are refilled every time so a reused row never shows a previous path.
            if( view == null ) {
                view = inflater.inflate(R.layout.dialog_history_item, null);
            }
            TextView nameView     = (TextView) view.findViewById(R.id.textViewName);
            TextView fullpathView = (TextView) view.findViewById(R.id.textViewFullpath);

            String path = entries.get(position).path;
            nameView.setText(TextUtils.getFileName(path));
            fullpathView.setText(TextUtils.getFullPathText(context, path));

            return view;
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if( null != listener ) {
                listener.onPathSelected(entries.get(position).path);
            }
            // Dismisses even when no listener is set, so a tap always closes the dialog.
            dismiss();
        }
    };

}
