/*
 * Extends ListAdapter so that every list position also supplies a header view and a string header
 * id.
 */
package com.velderix.reid.sports;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyListHeadersAdapter extends ListAdapter {

    View getHeaderView(int position, View convertView, ViewGroup parent);

    String getHeaderId(int position);
}
