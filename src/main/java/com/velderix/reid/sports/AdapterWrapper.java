/*
 * Adapts a StickyListHeadersAdapter to a plain ListView adapter. Count, item, id, enabled and
 * view-type queries go straight to the delegate. getView wraps each delegate row in a vertical
 * LinearLayout and puts the delegate's header view above it when isSectionStart says the row opens
 * a section. A DataSetObserver registered in the constructor passes the delegate's change and
 * invalidation events on to this adapter. The list view calls isSectionStart again to decide when
 * to draw its floating header.
 */
package com.velderix.reid.sports;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * Wraps a StickyListHeadersAdapter for StickyListHeadersListView: each row is the delegate's row with its
 * section header above it, the header shown only on the first row of a section. Header ids are Strings,
 * so they are compared with equals. After emilsjolander/StickyListHeaders (Apache License 2.0).
 */
class AdapterWrapper extends BaseAdapter implements StickyListHeadersAdapter {

    final StickyListHeadersAdapter mDelegate;
    private final Context mContext;

    AdapterWrapper(Context context, StickyListHeadersAdapter delegate) {
        mContext = context;
        mDelegate = delegate;
        // The ListView observes only the wrapper, so without this relay it would not see changes
        // to the delegate's data.
        delegate.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /** True when the row at position starts a new section (its header differs from the row above). */
    boolean isSectionStart(int position) {
        // Compares each row with the row above it: header ids A, A, B give true, false, true for
        // positions 0, 1 and 2, and position 0 always opens a section.
        return position == 0 || !mDelegate.getHeaderId(position).equals(mDelegate.getHeaderId(position - 1));
    }

    @Override
    public int getCount() {
        return mDelegate.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mDelegate.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mDelegate.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return mDelegate.hasStableIds();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mDelegate.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return mDelegate.isEnabled(position);
    }

    @Override
    public int getItemViewType(int position) {
        return mDelegate.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return mDelegate.getViewTypeCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // When convertView is not null, it is a row this method built earlier, so the cast holds
        // and the row carries a Row tag.
        LinearLayout row = (LinearLayout) convertView;
        Row holder;
        if (row == null) {
            row = new LinearLayout(mContext);
            row.setOrientation(LinearLayout.VERTICAL);
            holder = new Row();
            row.setTag(holder);
        } else {
            holder = (Row) row.getTag();
        }
        // The delegate gets back its own earlier item view for reuse, with the wrapper row as
        // parent.
        holder.item = mDelegate.getView(position, holder.item, row);
        if (isSectionStart(position)) {
            // The header stays in the holder even when later rows hide it, so a recycled row
            // reuses it when it opens a section again.
            holder.header = mDelegate.getHeaderView(position, holder.header, row);
            holder.header.setVisibility(View.VISIBLE);
        } else if (holder.header != null) {
            // GONE takes the header out of layout but keeps it in the holder for reuse.
            holder.header.setVisibility(View.GONE);
        }
        // Children are re-added on every call because the delegate may return a new view instead
        // of the one passed in.
        row.removeAllViews();
        if (holder.header != null) {
            row.addView(holder.header);
        }
        row.addView(holder.item);
        return row;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // The list view uses this for its floating header, so it returns the delegate's header
        // view without the row wrapper.
        return mDelegate.getHeaderView(position, convertView, parent);
    }

    @Override
    public String getHeaderId(int position) {
        return mDelegate.getHeaderId(position);
    }

    /**
     * Holds the current header and item views of one wrapper row, stored as that row's tag.
     */
    private static class Row {
        View header, item;
    }
}
