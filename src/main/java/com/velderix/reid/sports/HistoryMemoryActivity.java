/*
 * Shows saved activity history in a pull-to-refresh, sticky-header list. On each resume, and after
 * a refresh or load-more gesture, it clears the in-memory list and rebuilds it from every gpsinfo
 * row, parsing each row's location JSON into route points and handing the result to a new
 * MyListViewAdapters. An empty table shows a toast instead of setting an adapter. The map-ready
 * callback turns on the my-location layer only when fine location is granted, and back navigation
 * returns to MainActivity with a PREFERENCES_PERSONAL_MODE extra of 1.
 */
package com.velderix.reid.sports;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.velderix.reid.R;
import com.velderix.reid.ui.MainActivity;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MyApplication;
import com.velderix.reid.utils.SystemUtility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryMemoryActivity extends Activity implements View.OnClickListener,OnMapReadyCallback,StickyListHeadersListView.IXListViewListener, AbsListView.OnScrollListener {
    private static final String TAG = "ActivitiesAcvitity";
    private SharedPreferences preferences;
    /**
     * Refilled by showView, which only appends; every caller clears it first so rows are not
     * listed twice.
     */
    private List<ActivitiesInfo.ActivitiesBean> mList;
    private List<ActivitiesInfo.ActivitiesBean.LocationBean> locationBeanList;
    private ActivitiesInfo.ActivitiesBean.LocationBean locationBean;
    private MyListViewAdapters myAdapter;
    private StickyListHeadersListView mListview;

    private int limit = 0;
    private int size = 10;
    private Handler mHandler;

    private GoogleMap mMap;
    private GPSInfoService gpsinfoService;
    private Cursor mCursor;
    private SharedPreferences.Editor preferencesEditor;
    Intent intent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_memory);
        // Built on the main thread in onCreate, so runnables posted to it by onRefresh and
        // onLoadMore run on the UI thread, where the list view may be changed.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };

        SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color);
        // Must run before initEvent, which attaches listeners to the mListview found here.
        initView();
        initEvent();
    }

    private void initView() {
        TextView title = findViewById(R.id.top_back_title);
        title.setText(getText(R.string.history_memory_title));
        mListview=findViewById(R.id.listView);

    }

    private void initEvent() {
        findViewById(R.id.top_back).setOnClickListener(this);
        mListview.setMyScrollListener(this);
        mListview.setPullRefreshEnable(true);
        mListview.setPullLoadEnable(true);
        mListview.setXListViewListener(this);
        // The service constructor opens the database at once, so on first launch the gpsinfo table
        // is created at this point.
        gpsinfoService=new GPSInfoService(this);
        preferences = MyApplication.preferences;
        preferencesEditor = preferences.edit();
        mList = new ArrayList<>();
        locationBeanList = new ArrayList<>();

    }
    @Override

    protected void onResume() {
        super.onResume();
        // Without this clear, each return to the screen would append every stored activity again.
        mList.clear();
        showView();
    }

    private void showView() {
        // Returns every row and column; the cursor is closed after the loop below.
        mCursor = gpsinfoService.select();
        Log.d(TAG, "mCursor--" + mCursor);
        while (mCursor.moveToNext()) {
            ActivitiesInfo.ActivitiesBean activities = new ActivitiesInfo.ActivitiesBean();
            // each activity gets its own route points
            locationBeanList = new ArrayList<>();
            activities.setTimeInterval(mCursor.getString(mCursor.getColumnIndex("timeInterval")));
            activities.setDistance(mCursor.getString(mCursor.getColumnIndex("distance")));
            activities.setTime(mCursor.getString(mCursor.getColumnIndex("time")));
            activities.setTopSpeed(mCursor.getString(mCursor.getColumnIndex("topspeed")));
            activities.setAvgSpeed(mCursor.getString(mCursor.getColumnIndex("avgspeed")));
            Log.d(TAG, "showView_distance--" + mCursor.getString(mCursor.getColumnIndex("distance")));
            try {
                // A null location leaves the activity with an empty route list; otherwise the text
                // must be a JSON array whose objects each hold longitude, latitude and altitude,
                // read as strings.
                if ((mCursor.getString(mCursor.getColumnIndex("location"))) != null) {
                    String location=(mCursor.getString(mCursor.getColumnIndex("location")));
                    Log.d(TAG, "ActivitiesAcvitity_location1--" + location);
                    Log.d(TAG, "ActivitiesAcvitity_location1--" + location);
                    JSONArray jsonArray = new JSONArray(location);
                    for (int i = 0; i< jsonArray.length(); i++) {
                        JSONObject locationObject = jsonArray.getJSONObject(i);
                        String  longitude= locationObject.getString("longitude");
                        String latitude=locationObject.getString("latitude");
                        String altitude=locationObject.getString("altitude");
                        locationBean=new ActivitiesInfo.ActivitiesBean.LocationBean();
                        locationBean.setAltitude(altitude);
                        locationBean.setLatitude(latitude);
                        locationBean.setLongitude(longitude);
                        locationBeanList.add(locationBean);
                    }
                }
                activities.setLocation(locationBeanList);
                Log.d(TAG, "activities--" + activities);
                Log.d(TAG, "mList--" + mList);
            } catch (JSONException e) {
                // A malformed location aborts parsing before setLocation, yet the activity is
                // still added below with its other fields and no route.
                e.printStackTrace();
            }
            mList.add(activities);
            Log.d(TAG, "activities--" + activities);
            Log.d(TAG, "mList--" + mList);
        }
        mCursor.close();
        // When no rows were read, only the toast appears and any adapter set by an earlier call
        // stays on the list.
        if (mList == null || mList.equals("null") || mList.isEmpty()) {
            Toast toast = Toast.makeText(this, R.string.history_no_activity, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            // A new adapter is built on each call, wrapping the same mList that was just refilled.
            myAdapter = new MyListViewAdapters(this, mList);
            myAdapter.notifyDataSetChanged();
            mListview.setAdapter(myAdapter);
        }
    }


    @Override
    public void onClick(View v) {
        // The top back button is the only view registered with this listener, so any click here
        // closes the screen.
        finish();
    }



    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap=googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Without fine location, permission is requested with request code 1 and the my-location
        // layer is not turned on in this call.
        if (ContextCompat.checkSelfPermission(HistoryMemoryActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1
            );
            Log.d(TAG, "申请权限！--onClick");
        } else {

            if (mMap!=null) {
                Log.d(TAG, "有权限--onClick");
                checkPermission();
                // Reached only after the permission check above passes, which setMyLocationEnabled
                // needs.
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(true);
                mMap.getUiSettings().setAllGesturesEnabled(true);
            }
        }

    }
    /**
     * Stops both the refresh and load-more indicators, whichever one started, and sets the header
     * label to Just Now.
     */
    private void onLoad() {
        mListview.stopRefresh();
        mListview.stopLoadMore();
        mListview.setRefreshTime("Just Now");
    }
    @Override
    public void onRefresh() {
        // The reload runs two seconds after the gesture, on the main thread through mHandler.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mList.clear();
                showView();
                // 刷新后为adapter添加新的数据源
                mListview.setAdapter(myAdapter);
                onLoad();
            }
        },2000);
    }

    @Override
    public void onLoadMore() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                limit += mList.size();
                mList.clear();
                showView();
                // myAdapter is still null if no load has yet found any rows, hence the guard.
                if (myAdapter != null) {
                    myAdapter.notifyDataSetChanged();
                }
                onLoad();
            }
        },2000);
    }
    @Override
    public void onBackPressed() {
        // The base call already finishes this activity; the intent then brings MainActivity to the
        // front, with CLEAR_TOP removing activities stacked above an existing instance of it.
        super.onBackPressed();
        intent=new Intent();
        intent.setClass(HistoryMemoryActivity.this,MainActivity.class);
        intent.putExtra(Constants.PREFERENCES_PERSONAL_MODE,1);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public void checkPermission(){
        //检查权限（NEED_PERMISSION）是否被授权 PackageManager.PERMISSION_GRANTED表示同意授权
        if (ActivityCompat.checkSelfPermission(HistoryMemoryActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED&&ActivityCompat.checkSelfPermission(HistoryMemoryActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED){
            return;
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }
}
