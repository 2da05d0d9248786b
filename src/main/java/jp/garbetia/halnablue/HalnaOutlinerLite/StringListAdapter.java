/*
 * Shows a list of strings in plain TextViews, one per row, with a default text size and padding
 * derived from the screen density. The adapter keeps its own list, filled by the setItems methods,
 * and applies the current text size each time a row is drawn.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// 文字列のリストを1行ずつTextViewで表示するアダプター
public class StringListAdapter extends BaseAdapter {

    private List<String> items = new ArrayList<String>();
    private Context context;
    private float textSize;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;

    public StringListAdapter(Context context) {
        super();
        this.context = context;
        // TextView sizes are in sp, so 18 dp is converted to sp here to keep the text near 18 dp
        // whatever the user's font scale.
        this.textSize = dpToSp(18);
        this.paddingLeft = dpToPx(2);
        this.paddingTop = dpToPx(2);
        this.paddingRight = dpToPx(0);
        this.paddingBottom = dpToPx(2);
    }

    private int dpToSp(int px) {
        // Multiplies by density, truncates, then divides by scaledDensity: with density 2.0 and
        // scaledDensity 2.6, 18 becomes 36 and then 13.
        float fpx = px * context.getResources().getDisplayMetrics().density;
        px = (int) fpx;
        px = (int) (px / context.getResources().getDisplayMetrics().scaledDensity);
        return px;
    }

    private int dpToPx(float dp) {
        return (int)(dp * context.getResources().getDisplayMetrics().density);
    }

    public List<String> getItems() {
        // Returns the internal list itself, so changes made through it show up in the adapter.
        return items;
    }

    public void setTextSize(float value) {
        this.textSize = value;
        notifyDataSetChanged();
    }

    public void setItems(List<String> items) {
        // Copies the elements into the internal list, which stays the same object that getItems
        // returns.
        this.items.clear();
        this.items.addAll(items);
    }

    public void setItems(String[] items) {
        this.items.clear();
        for( int index=0; index<items.length; index++ ) {
            this.items.add(items[index]);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view;
        if (convertView == null) {
            view = new TextView(context);
            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            view.setGravity(Gravity.LEFT);
            convertView = view;
        } else {
            view = (TextView) convertView;
        }
        // The text size is set on every call, so a reused row picks up a size changed by
        // setTextSize.
        view.setTextSize(textSize);
        view.setText(items.get(position));
        return view;
    }
}
