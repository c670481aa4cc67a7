/*
 * Lists the apps that accept a plain-text ACTION_SEND. While more than four exist, the list is
 * collapsed to four rows, the fourth being a "see all" row. Tapping that row expands the list in
 * place; tapping an app sends it the content's URL and title and reports the app's name to the
 * optional listener. The adapter registers itself as the list's item click listener when it is
 * built.
 */
package com.sellalia.common.catalog.activity.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.view.ModifiedConfigLayoutInflater;
import com.sellalia.common.view.TrackedShareActionProvider;

import java.util.List;

public final class ShareAppsAdapter extends BaseAdapter implements OnItemClickListener {
    
    private final Context context;
    private final LayoutInflater inflater;
    
    private final List<ResolveInfo> shareTargets;
    private boolean showAll;
    
    private final String shareText;
    private final String shareTitle;
    
    private final ShareTrackingListener listener;

    public ShareAppsAdapter(Context context, ListView shareList, CatalogContent content, ShareTrackingListener listener) {
        super();
        
        this.context = context;
        inflater = ModifiedConfigLayoutInflater.from(context);
        this.listener = listener;
        
        shareList.setOnItemClickListener(this);
        
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The share targets are queried once, when the adapter is built.
        shareTargets = context.getPackageManager().queryIntentActivities(intent, 0);
        
        // With four or fewer targets there is nothing to hide, so the list starts expanded and has
        // no "see all" row.
        if (shareTargets.size() <= 4) {
            // showing all items is the same as the "show all"
            showAll = true;
        }
        
        shareText = CatalogUtils.resolveContentUrl(content.shareUrl, content.id);
        shareTitle = content.getTitle();
    }

    @Override
    public int getCount() {
        // Collapsed, the list has four rows: for example, with 10 targets, rows 0 to 2 are apps
        // and row 3 is "see all".
        return showAll ? shareTargets.size() : 4;
    }

    @Override
    public Object getItem(int position) {
        return shareTargets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ShareItemHolder holder;
        final View view;
        if (convertView == null) {
            holder = new ShareItemHolder();
            view = inflater.inflate(R.layout.share_item, null);
            
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.label = (TextView) view.findViewById(R.id.label);
            
            view.setTag(holder);
        } else {
            holder = (ShareItemHolder) convertView.getTag();
            view = convertView;
        }
        
        // Position 3 is the "see all" row while the list is collapsed.
        if (!showAll && (position + 1) == 4) {
            // show additional element: "Show All"
            holder.icon.setImageDrawable(null);
            holder.label.setText(context.getString(R.string.share_option_see_all));
        } else {
            final PackageManager manager = context.getPackageManager();
            final ResolveInfo t = (ResolveInfo) getItem(position);
            holder.icon.setImageDrawable(t.loadIcon(manager));
            holder.label.setText(t.loadLabel(manager));
        }
        
        return view;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping "see all" expands the list, and notifyDataSetChanged rebinds it with every
        // target.
        if (!showAll && (position + 1) == 4) {
            // all items not shown yet, show all
            showAll = true;
            notifyDataSetChanged();
        } else {
            // share to the selected app
            final ResolveInfo t = (ResolveInfo) getItem(position);
            
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The explicit component sends the intent straight to the chosen activity without
            // showing a chooser.
            intent.setClassName(t.activityInfo.packageName, t.activityInfo.name);
            // Extras are added only for non-empty values; the title is sent as both title and
            // subject.
            if (!TextUtils.isEmpty(shareText)) {
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
            }
            if (!TextUtils.isEmpty(shareTitle)) {
                intent.putExtra(Intent.EXTRA_TITLE, shareTitle);
                intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
            }
            context.startActivity(intent);
            
            if (listener != null) {
                // The listener gets the name that TrackedShareActionProvider derives from the sent
                // intent.
                listener.onShared(TrackedShareActionProvider.getName(intent));
            }
        }
    }

    private static final class ShareItemHolder {
        public ImageView icon;
        public TextView label;
    }
    
    public static interface ShareTrackingListener {
        public void onShared(String item);
    }
}
