/*
 * Builds an alert dialog that lists every activity able to handle a given intent, sorted by label,
 * and reports the tapped row to a listener before the dialog dismisses itself. The constructor
 * queries the package manager, fills appInfos, sorts it and binds it through the inner adapter to
 * a ListView, which becomes the dialog's view. addCustomEntry puts a label-only row at the top and
 * rebinds the list. From then on the click handler reports that top row as null rather than as an
 * AppInfo.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppChooserDialog extends AlertDialog {

    private Context context;
    private Intent intent;
    private ListView listView;
    /**
     * Set by addCustomEntry; while true, row 0 is reported to the listener as null.
     */
    private boolean hasCustomEntry = false;
    /**
     * The same list backs the adapter, so a list index equals the ListView position the click
     * handler receives.
     */
    private List<AppInfo> appInfos = new ArrayList<>();

    private AppSelectedListener appSelectedListener;

    public interface AppSelectedListener {
        void onAppSelected(AppInfo appInfo);
    }

    private AdapterView.OnItemClickListener itemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int which, long id) {
                    // With no listener set, a tap only dismisses the dialog.
                    if (appSelectedListener != null) {
                        // カスタムエントリ = null
                        if (hasCustomEntry && which == 0) {
                            appSelectedListener.onAppSelected(null);
                        } else {
                            // Without a custom entry, position which maps straight to the sorted
                            // list, e.g. tapping the third row reports appInfos.get(2).
                            appSelectedListener.onAppSelected(appInfos.get(which));
                        }
                    }
                    AppChooserDialog.this.dismiss();
                }
            };

    /**
     * Plain row data; for the custom entry only label is filled and the other fields stay null.
     */
    public static class AppInfo {
        public Drawable icon;
        public String label;
        public String packageName;
        public String activityName;
    }

    protected AppChooserDialog(Context context, Intent intent) {
        super(context);
        this.context = context;
        this.intent = intent;

        PackageManager pm = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT; an empty result
        // gives an empty list and an empty dialog.
        List<ResolveInfo> ri = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        for (int i = 0; i < ri.size(); i++) {
            AppInfo appInfo = new AppInfo();
            appInfo.icon = ri.get(i).loadIcon(pm);
            appInfo.label = ri.get(i).loadLabel(pm).toString();
            appInfo.packageName = ri.get(i).activityInfo.packageName;
            appInfo.activityName = ri.get(i).activityInfo.name;
            appInfos.add(appInfo);
        }
        // アルファベット順にソートする
        Comparator<AppInfo> comparator = new Comparator<AppInfo>() {
            public int compare(AppInfo object1, AppInfo object2) {
                // Case is ignored, so "browser" sorts before "Camera" even though uppercase
                // letters come first in plain string order.
                return object1.label.compareToIgnoreCase(object2.label);
            }
        };
        // Sorting happens once, here; the row that addCustomEntry inserts later is not sorted and
        // stays first.
        Collections.sort(appInfos, comparator);

        AppListAdapter appListAdapter = new AppListAdapter(context, appInfos);
        listView = new ListView(context);
        listView.setAdapter(appListAdapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setBackgroundColor(Color.BLACK);
        listView.setDivider(null);

        this.setView(listView);
    }

    /**
     * Adapts the shared AppInfo list to rows; the item id is simply the position.
     */
    private class AppListAdapter extends BaseAdapter {

        private List<AppInfo> items;
        private LayoutInflater inflater;

        public AppListAdapter(Context context, List<AppInfo> items) {
            this.items = items;
            inflater = LayoutInflater.from(context);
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when the ListView has none to recycle; its child views
            // are cached in a ViewHolder stored as the row's tag, so recycled rows skip
            // findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated with a null parent, so layout parameters on the item layout's root are
                // not applied.
                convertView = inflater.inflate(R.layout.select_app_item, null);
                holder.iconView = (ImageView) convertView.findViewById(R.id.imageViewIcon);
                holder.labelView = (TextView) convertView.findViewById(R.id.textViewAppName);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Both views are set on every call because a recycled row still shows its previous
            // item; the custom entry's null icon clears the image.
            holder.iconView.setImageDrawable(items.get(position).icon);
            holder.labelView.setText(items.get(position).label);

            return convertView;
        }

        private class ViewHolder {
                ImageView iconView;
                TextView labelView;
        };
    }

    /**
     * Inserts at index 0, after the constructor's sort, and binds a fresh adapter over the same
     * list so the ListView redraws with the new row on top.
     */
    public void addCustomEntry(String label) {
        AppInfo appInfo = new AppInfo();
        appInfo.label = label;
        this.appInfos.add(0, appInfo);

        AppListAdapter appListAdapter = new AppListAdapter(context, this.appInfos);
        listView.setAdapter(appListAdapter);

        hasCustomEntry = true;
    }
    
    /**
     * Replaces any earlier listener; passing null stops reporting but taps still dismiss.
     */
    public void setOnAppSelectedListener(AppSelectedListener value) {
        appSelectedListener = value;
    }
}
