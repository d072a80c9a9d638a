/*
 * Feeds ContactSortModel rows to a ListView and shows a letter header above the first row of each
 * group. A row's section is the char code of the first char of its sort letters.
 * getPositionForSection scans from the top for the first row whose uppercased first char has that
 * code, and getView shows the header only when that row is the current one. With sort letters A,
 * A, B, rows 0 and 2 get headers (codes 65 and 66) and row 1 does not. Groups only form when equal
 * letters sit next to each other, as PinyinComparator order gives.
 */
package com.velderix.reid.friends;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.velderix.reid.R;
import com.velderix.reid.bean.ContactSortModel;
import com.velderix.reid.view.CircleImageView;

import java.util.List;

public class SortAdapter extends BaseAdapter implements SectionIndexer {
	private List<ContactSortModel> list = null;
	private Context mContext;

	public SortAdapter(Context mContext, List<ContactSortModel> list) {
		this.mContext = mContext;
		this.list = list;
	}

	/**
	 * 当ListView数据发生变化时,调用此方法来更新ListView
	 * @param list
	 */
	public void updateListView(List<ContactSortModel> list){
		// The given list itself becomes the data source, replacing the one passed to the
		// constructor.
		this.list = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return this.list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		final ContactSortModel mContact = list.get(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_contact, null);
			viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_city_name);
			viewHolder.ivLogo = (CircleImageView) convertView.findViewById(R.id.iv_city_logo);
			// The holder is stored with the row, so a recycled convertView reuses its looked-up
			// views instead of searching again.
			convertView.setTag(viewHolder);
			viewHolder.tvLetter = (TextView) convertView.findViewById(R.id.tv_catagory);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		//根据position获取分类的首字母的Char ascii值
		int section = getSectionForPosition(position);

		//如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
		if(position == getPositionForSection(section)){
			viewHolder.tvLetter.setVisibility(View.VISIBLE);
			viewHolder.tvLetter.setText(mContact.getSortLetters());
		}else{
			viewHolder.tvLetter.setVisibility(View.GONE);
		}
		viewHolder.tvTitle.setText(this.list.get(position).getName());
		viewHolder.ivLogo.setImageResource(R.mipmap.more_info_user);
		return convertView;
	}



	static final class ViewHolder {
		TextView tvLetter;
		TextView tvTitle;
		CircleImageView ivLogo;
	}


	/**
	 * 根据ListView的当前位置获取分类的首字母的Char ASCII值
	 */
	public int getSectionForPosition(int position) {
		return list.get(position).getSortLetters().charAt(0);
	}

	/**
	 * 获取ListView的首字母首次出现位置
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).getSortLetters();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}

		// Returns -1 when no row starts with that char, including when the list is empty.
		return -1;
	}


	public Object[] getSections() {
		return null;
	}
}
