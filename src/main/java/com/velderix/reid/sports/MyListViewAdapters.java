/*
 * Backs a history list of activity records, shown as rows grouped under per-day headers, and lets
 * a section indexer jump between days. The constructor scans the list once to find where each
 * calendar day begins (mDate_location) and then reads the timestamp at each of those starts
 * (mDate_list). getView fills each row with distance, speed and duration in the unit saved in
 * preferences. Tapping a row opens MotionRecordActivity with the record's values and its
 * coordinates packed as a JSON-style string. A long press opens a dialog that deletes the record
 * by its timeInterval and restarts HistoryMemoryActivity; clear() and restore() reset or rebuild
 * the day groups.
 */
package com.velderix.reid.sports;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.velderix.reid.R;
import com.velderix.reid.utils.ChangeToHour;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 历史记录界面ListView适配器
 *
 */

public class MyListViewAdapters extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer{
    private static final String TAG = "MyListViewAdapters";
    /**
     * Read again from preferences on every getView, so a unit change shows on the next redraw.
     */
    private String unit_state;
    /**
     * Multiplier applied to distance and speed: 1 for KPH, otherwise 0.621.
     */
    private double num = 1;

    /**
     * timeInterval of the record last long-pressed; it is passed on to the delete dialog.
     */
    private String myTime;
    private GPSInfoService gpsinfoService;

    private final Context mContext;
    private LayoutInflater mInflater;
    private List<ActivitiesInfo.ActivitiesBean> mList;

    private int[] mDate_location;//记录每天有数据的ListView首次显示的位置，例如{0， 12， 18}
    private String[] mDate_list;//记录每天有数据的ListView首条记录的时间戳
    private JSONObject jsonObject;

    private JSONArray mLocationArray;//记录gps信息
    private SharedPreferences preferences;

    /**
     * The list is kept by reference and must not be empty, since getLocationDate reads its first
     * record.
     */
    public MyListViewAdapters(Context context, List<ActivitiesInfo.ActivitiesBean> list) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mList = list;
        // Must run before getDate, which sizes its array from mDate_location and reads the records
        // at those positions.
        mDate_location = getLocationDate();//获取每天有数据的ListView首次显示的位置位置
        mDate_list = getDate();//获取每天有数据的ListView首条记录的时间戳
        mLocationArray = new JSONArray();
        preferences = MyApplication.preferences;
    }

    //获取每天有数据的ListView首条记录的时间戳
    private String[] getDate() {
        String[] mDate = new String[mDate_location.length];
        for (int i = 0; i < mDate_location.length; i++) {

            mDate[i] = mList.get(mDate_location[i]).getTimeInterval();
        }
        return mDate;
    }

    //mDate_location 记录每天有数据的ListView首次显示的位置位置   mList.get(0).getTimeInterval()得到的是String，必须转成long
    private int[] getLocationDate() {

        List<Integer> location_list = new ArrayList<>();
        String pastDate = ChangeToHour.changeTimeToDate(Long.valueOf(mList.get(0).getTimeInterval()) * 1000);
        // The first record always opens the first group.
        location_list.add(0);

        for (int i = 1; i < mList.size(); i++) {
            String currentDate = ChangeToHour.changeTimeToDate(Long.valueOf(mList.get(i).getTimeInterval()) * 1000);
            if (!currentDate.equals(pastDate)) {
                pastDate = ChangeToHour.changeTimeToDate(Long.valueOf(mList.get(i).getTimeInterval()) * 1000);
                location_list.add(i);
            }
        }

        int[] location = new int[location_list.size()];
        for (int j = 0; j < location_list.size(); j++) {
            location[j] = location_list.get(j);
        }
        return location; //返回每天首条记录位置的数组
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        Log.d("listadapter",position+"");
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    /**
     * Duration in seconds of the row currently being bound; every getView overwrites it.
     */
    private String time_string;

    @Override
    public android.view.View getView(final int position, android.view.View convertView, ViewGroup parent) {
        // New views get a ViewHolder stored as their tag; recycled views reuse it, so findViewById
        // runs once per inflated view.
        ViewHolder holder;
        View view = null;
        if (convertView == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.activities_listview_item, parent, false);
            holder.tv_speed = (TextView) view.findViewById(R.id.listview_item_speed);
            holder.tv_distance = (TextView) view.findViewById(R.id.listview_item_distance);
            holder.listview_item_distance_unit = (TextView) view.findViewById(R.id.listview_item_distance_unit);
            holder.tv_time = (TextView) view.findViewById(R.id.listview_item_time);
            holder.rl_item = (RelativeLayout) view.findViewById(R.id.rl_item);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        unit_state = preferences.getString(Constants.PREFERENCES_PREFERENCE_UNIT, "KPH");
        if (position >= 0) {
            ActivitiesInfo.ActivitiesBean bean = mList.get(position);

            String distance = bean.getDistance();
            Double.valueOf(bean.getAvgSpeed());

            Log.i(TAG, "distance_result=" + distance + "----" + bean.getTime());
            time_string = bean.getTime();
            if (unit_state.equals("KPH")) {

                num = 1;
                // Locale.CHINA keeps '.' as the decimal separator whatever the device locale is.
                holder.tv_distance.setText(String.format(Locale.CHINA, "%.2f", Double.valueOf(distance) * num));
                holder.listview_item_distance_unit.setText("km");

                // Speed is distance divided by hours: 10 km over 1800 s gives 10 / 0.5 = 20.00.
                holder.tv_speed.setText(String.format(Locale.CHINA, "%.2f", Double.valueOf(distance) / (Double.valueOf(time_string) / 3600) * num));
            } else {
                // The same 0.621 factor scales both distance and speed, e.g. 10 km shows as 6.21
                // miles.
                num = 0.621;
                holder.tv_distance.setText(String.format(Locale.CHINA, "%.2f", Double.valueOf(distance) * num));
                holder.listview_item_distance_unit.setText("miles");

                holder.tv_speed.setText(String.format(Locale.CHINA, "%.2f", Double.valueOf(distance) / (Double.valueOf(time_string) / 3600) * num));
            }

            // The duration must parse as a whole number of seconds; Integer.valueOf throws on text
            // such as "12.5".
            holder.tv_time.setText(ChangeToHour.change(Integer.valueOf(time_string)));

            // The listeners are set again on every bind, so a recycled view captures the current
            // row's position and not an earlier one.
            holder.rl_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Log.d(TAG, "--------------------" + position);
                    //当点击某个位置时，获取该位置的坐标，把坐标传入intent，然后进入下一个activity
                    ActivitiesInfo.ActivitiesBean bean = mList.get(position);
                    Intent intent = new Intent();
                    intent.setClass(mContext, MotionRecordActivity.class);
                    MyApplication.preferences.edit().putBoolean(Constants.PREFERENCES_INSPORTS, false).commit();//进入运动记录页面，设置sharedpreferences的存储值为false
                    Bundle msg = new Bundle();
                    msg.putString(Constants.PREFERENCES_DISTANCE, bean.getDistance());
                    msg.putString(Constants.PREFERENCES_TIME, bean.getTime());
                    msg.putString(Constants.PREFERENCES_TIMEINTERVAL, bean.getTimeInterval());
                    msg.putString(Constants.PREFERENCES_TOP_SPEED, bean.getTopSpeed());
                    msg.putString(Constants.PREFERENCES_AVG_SPEED, bean.getAvgSpeed());

                    List<ActivitiesInfo.ActivitiesBean.LocationBean> list = bean.getLocation();
                    Log.d(TAG, " location.size()--------------------" + (list == null ? 0 : list.size()));
                    // A record with no location list starts the activity with no "location" extra.
                    if (list != null) {
                        //每次点击重新收集该条记录的坐标
                        mLocationArray = new JSONArray();
                        for (int i = 0; i < list.size(); i++) {

                            ActivitiesInfo.ActivitiesBean.LocationBean locationBean = list.get(i);
                            //高度，但高度不一定存在
                            double altitude = Double.valueOf(locationBean.getAltitude());
                            //经度
                            double longitude = Double.valueOf(locationBean.getLongitude());
                            //纬度
                            double latitude = Double.valueOf(locationBean.getLatitude());
                            // The jsonObject field is overwritten for each point; only the array
                            // keeps every point.
                            jsonObject = changeDataToJson(altitude, longitude, latitude);
                            mLocationArray.put(jsonObject);//将 JSONObject 对象放入 JSONArray 中
                        }
                        // The coordinates travel as a string built by changeJsonToData, not as a
                        // JSONArray.
                        msg.putString("location", changeJsonToData(mLocationArray));
                        Log.i(TAG, "--------------------click");
                    }
                    intent.putExtras(msg);
                    mContext.startActivity(intent);
                }
            });

            //长按记录可删除，得到时间戳后再删除
            holder.rl_item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Only rl_item has this listener, so the default branch does nothing.
                    switch (v.getId()) {
                        case R.id.rl_item:
                            ActivitiesInfo.ActivitiesBean bean = mList.get(position);
                            myTime = bean.getTimeInterval();
                            Log.i("myTime==", myTime);
                            showDeleteRecord(myTime);
                            break;
                        default:
                            break;
                    }
                    // The long press is consumed, so lifting the finger does not also open the ride.
                    return true;
                }
            });
        }

        return view;
    }

    /**
     * Confirming deletes every stored GPS row whose timeInterval matches and then starts
     * HistoryMemoryActivity. The adapter's own list is not changed here. FLAG_ACTIVITY_CLEAR_TOP
     * brings an existing HistoryMemoryActivity to the top and finishes the activities above it.
     */
    private void showDeleteRecord( final String myTime){
        final Dialog dialog = new Dialog(mContext, R.style.dialog_warn);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.dialog_delete_record, null);
        dialog.setContentView(view);
        dialog.findViewById(R.id.delete_record)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new service is created on each confirm, using the application context.
                        gpsinfoService = new GPSInfoService(mContext.getApplicationContext());

                        GPSInfo gpsInfo = new GPSInfo();
                        gpsInfo.setTimeInterval(myTime);
                        Log.i("myTime01==", myTime);
                        gpsinfoService.deleteByTimeInterval(gpsInfo);

                        Intent intent = new Intent(mContext, HistoryMemoryActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mContext.startActivity(intent);
                        dialog.dismiss();
                    }
                });
        // Touching outside the dialog closes it without deleting anything.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    class ViewHolder {//控件
        public TextView tv_speed, tv_distance,listview_item_distance_unit, tv_time;
        public RelativeLayout rl_item;
    }

    //把坐标数组拼成 [{"altitude":..,"longitude":..,"latitude":..},...] 形式的字符串
    public String changeJsonToData(JSONArray mLocationArray) {
        StringBuilder str = new StringBuilder();
        str.append("[");

        for (int i = 0; i < mLocationArray.length(); i++) {
            try {
                JSONObject object = (JSONObject) mLocationArray.get(i);
                String str0 = object.getString("altitude");
                String str1 = object.getString("longitude");
                String str2 = object.getString("latitude");
                if (i == mLocationArray.length() - 1) {

                    str.append("{" + "\"altitude\":" + str0 + "," + "\"longitude\":" + str1 + "," + "\"latitude\":" + str2 + "}");
                } else {

                    str.append("{" + "\"altitude\":" + str0 + "," + "\"longitude\":" + str1 + "," + "\"latitude\":" + str2 + "},");

                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }


        }
        str.append("]");

        return str.toString();
    }

    /**
     * JSONObject.put throws for NaN or infinite doubles; the partly filled object is still
     * returned, and changeJsonToData then skips it.
     */
    public JSONObject changeDataToJson(double altitude, double longitude, double latitude) {
        JSONObject object = new JSONObject();//JSONObject的内容很像一个key-value的组合
        try {
            object.put("altitude", altitude);
            object.put("longitude", longitude);
            object.put("latitude", latitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public Object[] getSections() {
        return mDate_list;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        if (mDate_location.length == 0) {
            return 0;
        }
        if(sectionIndex >= mDate_location.length){
            sectionIndex = mDate_location.length-1;
        }else if(sectionIndex < 0){
            sectionIndex = 0;
        }
        return mDate_location[sectionIndex];//返回的是ListView的位置,若该位置在list中则可以直接显示该位置的内容
    }

    @Override
    public int getSectionForPosition(int position) {
        for (int i = 0; i < mDate_location.length; i++) {
            if (position < mDate_location[i]) {
                return i - 1;
            }
        }
        return mDate_location.length - 1;//返回的是分组的位置
    }

    /**
     * Replaces the list with a new empty one, so the list passed in is left unchanged. The empty
     * arrays make getCount return 0.
     */
    public void clear() {
        mList = new ArrayList<>();
        mDate_location = new int[0];
        mDate_list = new String[0];
        notifyDataSetChanged();
    }

    /**
     * Rebuilds both arrays from the current mList; like the constructor, this needs a non-empty
     * list.
     */
    public void restore() {
        mDate_location = getLocationDate();
        mDate_list = getDate();
        notifyDataSetChanged();
    }

    //Header
    class HeaderViewHolder {
        public TextView tv_week, tv_date;
    }

    /**
     * 如果为null，那就新建Holder，用xml生成布局，把找到相应控件
     * 如果不为null，那就取相应的holder
     */
    @Override
    public android.view.View getHeaderView(int i, android.view.View view, ViewGroup viewGroup) {
        HeaderViewHolder holder = null;
        android.view.View header = null;
        if (view == null) {
            holder = new HeaderViewHolder();
            header = mInflater.inflate(R.layout.activities_listview_head, viewGroup, false);
            holder.tv_week = (TextView) header.findViewById(R.id.listview_item_week);
            holder.tv_date = (TextView) header.findViewById(R.id.listview_item_date);
            header.setTag(holder);
        } else {
            holder = (HeaderViewHolder) view.getTag();
            header = view;
        }
        String tmp = mList.get(i).getTimeInterval();
        String date = ChangeToHour.changeTimeToDate(Long.valueOf(tmp) * 1000);
        String week = ChangeToHour.changeTimeToWeek(Long.valueOf(tmp) * 1000);
        holder.tv_week.setText(week);
        holder.tv_date.setText(date);
        return header;
    }

    @Override
    public String getHeaderId(int i) {
        String header = mList.get(i).getTimeInterval();
        String date = ChangeToHour.changeTimeToDate(Long.valueOf(header) * 1000);
        return date;
    }
}
