/*
 * Shows the summary of one finished ride: the start date, distance, duration, speed and the route
 * drawn on a Google map. The ride data comes from the launching intent's string extras: start time
 * in seconds, distance in km, elapsed seconds, speeds and a JSON array of points. initView must
 * read the extras and the km-or-miles factor before initEvent formats them into the text views.
 * Each resume requests the map again, and onMapReady (or a granted fine-location request) parses
 * the points into markers and a polyline. A background thread writes a copy of the app icon as a
 * JPEG and publishes its path in the static TEST_IMAGE.
 */
package com.velderix.reid.sports;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.velderix.reid.R;
import com.velderix.reid.utils.ChangeToHour;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MyApplication;
import com.velderix.reid.utils.SystemUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MotionRecordActivity extends AppCompatActivity implements View.OnClickListener, OnMapReadyCallback {

    /**
     * Start of the ride in seconds, as text; multiplied by 1000 for the date and also used as the
     * key when deleting the ride's stored GPS rows.
     */
    private String myTimeInter;
    private String myDistance;
    /**
     * Elapsed ride time in whole seconds, as text; it is parsed both as an int and as a double.
     */
    private String myTime;
    /**
     * JSON array text whose objects hold "longitude" and "latitude" as strings; null leaves the
     * map without a track.
     */
    private String myLocation;
    private String distance;
    private String unit;
    private int time;
    String url = "https://play.google.com/store/apps/details?id=com.example.sharedapp";

    /**
     * Path of the share image, written by the background thread in initImagePath; it is null after
     * a failed write and may not be set yet while that thread runs.
     */
    public static String TEST_IMAGE;
    private Bundle extras;
    private String avgSpeed;
    private String topSpeed;
    private String location;
    private Bitmap bitmapSave;
    /**
     * Read from preferences on every resume, defaulting to true; when true, leaving this screen
     * reopens SportsActivity on top of the task.
     */
    private boolean inSports;

    private long timeInterval_start;
    private long timeInterval_stop;

    private SharedPreferences preferences;

    private GoogleMap mMap;
    private SupportMapFragment mapFragment;
    /**
     * Current point being parsed; drawTrack reads these two fields, so they must be set before
     * each call to it.
     */
    private Double longitude = 0.0;
    private Double latitude = 0.0;
    private LatLng lalng;
    private PolylineOptions rectOptions;
    private Polyline polyline;
    /**
     * Points added so far, in order; each drawTrack call appends one and redraws the line through
     * all of them.
     */
    private List<LatLng> pointList;
    private JSONArray jsonArray;

    private static final String TAG = "MotionRecordActivity";
    public static int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 123;


    private TextView mText_detail_date;
    private TextView mText_distance;
    private TextView mText_distance_unit;
    private TextView mText_time;
    private TextView mText_speed;

    /**
     * Factor applied to every stored km value before display: 1 for km, 0.621 for miles.
     */
    private double num = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sports_info);

        SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color);
        // initView must run first, because initEvent formats the fields it fills from the extras
        // and preferences.
        initView();
        initEvent();

    }

    private void initView() {
        ((TextView) findViewById(R.id.top_back_title)).setText(getText(R.string.motion_record_title));
        ((ImageView) findViewById(R.id.top_back_set)).setImageResource(R.mipmap.trip_delect);
        findViewById(R.id.top_back_set).setOnClickListener(this);
        findViewById(R.id.top_back_set).setVisibility(View.GONE);
        mText_detail_date = (TextView) findViewById(R.id.activities_to_history_detail_date);
        mText_distance = (TextView) findViewById(R.id.activities_to_history_distance);
        mText_distance_unit = (TextView) findViewById(R.id.activities_to_history_distance_unit);
        mText_time = (TextView) findViewById(R.id.activities_to_history_time);
        mText_speed = (TextView) findViewById(R.id.activities_to_history_speed);

        preferences = MyApplication.preferences;
        // Any stored unit other than exactly "MPH", including the "KPH" default, falls through to
        // km.
        unit = preferences.getString(Constants.PREFERENCES_PREFERENCE_UNIT, "KPH");
        if (unit.equals("MPH")) {
            // A flat 0.621 factor turns stored km into miles for both distance and speed. Example:
            // 10 km shows as 6.2 Miles.
            num = 0.621;
            mText_distance_unit.setText("(Miles)");
        } else {
            num = 1;
            mText_distance_unit.setText("(km)");
        }

        pointList = new ArrayList<>();

        Intent intent = getIntent();
        Log.i("extras_intent==", String.valueOf(intent));
        // With no intent or no extras, the ride fields stay null, and the distance and speed views
        // fall back to "0.0".
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                this.myTimeInter = extras.getString(Constants.PREFERENCES_TIMEINTERVAL);
                this.myDistance = extras.getString(Constants.PREFERENCES_DISTANCE);
                this.myTime = extras.getString(Constants.PREFERENCES_TIME);//秒
                this.topSpeed = extras.getString(Constants.PREFERENCES_TOP_SPEED);
                this.avgSpeed = extras.getString(Constants.PREFERENCES_AVG_SPEED);
                this.myLocation = extras.getString("location");
                Log.i("extras==", "myTime==" + myTime + " myTimeInter==" + myTimeInter +
                        "\nmyDistance==" + myDistance + " topSpeed==" + topSpeed + " avgSpeed==" + avgSpeed);
                Log.d(TAG, myTimeInter + "--" + myDistance + "--" + myTime + "--" + myLocation + "---" + avgSpeed);
            }
        }

    }

    private void initEvent() {
        findViewById(R.id.top_back).setOnClickListener(this);


        // The date shown is the start of the ride (the time-interval extra, in seconds).
        timeInterval_start = Long.valueOf(myTimeInter) * 1000;
        // Taken only for the log line below; the displayed date uses the start time alone.
        timeInterval_stop = System.currentTimeMillis();
        Log.i(TAG, timeInterval_stop + "----" + timeInterval_start);
        if (myDistance == null) {
            mText_distance.setText("0.0");
        } else {
            // Example in miles mode: "12.345" km becomes 12.345 * 0.621 ≈ 7.666 and shows as
            // "7.7". %.1f uses the default locale, so the decimal separator can vary.
            double aDouble = Double.valueOf(myDistance);
            float distance = (float) (aDouble * num);
            mText_distance.setText(String.format("%.1f", distance));

        }

        if (myTime != null) {
            // If the seconds extra is absent, the duration view keeps its layout text.
            time = Integer.parseInt(myTime);
            Log.d(TAG, "time==time--" + myTime);

            mText_time.setText(ChangeToHour.changeTomin(time));
        }

        if (avgSpeed == null) {
            mText_speed.setText("0.0");

        } else {
            // Shown only when an average speed extra is present, but the value is rebuilt from
            // distance and seconds, so avg_double never reaches the screen. Example: 12 km over
            // 1800 s gives 12 / 0.5 = 24.00 km/h, or 14.90 in miles.
            double avg_double = Double.valueOf(avgSpeed);
            // average speed is recomputed from distance and seconds
            double dis = Double.valueOf(myDistance);
            // Double division does not throw: zero seconds give Infinity for speed, or NaN when
            // the distance is also zero.
            double time = Double.valueOf(myTime) / 3600;
            double v = dis / time;

            // Locale.CHINA keeps a dot as the decimal separator whatever the device locale.
            mText_speed.setText(String.format(Locale.CHINA, "%.2f", v * num));

        }

        // The boolean from ChangeToHour picks one of two formatters for the same millisecond start
        // time.
        if (ChangeToHour.getTime_12_24(this)) {
            String detail_date = ChangeToHour.changeTimeToDetailDate2(timeInterval_start);
            mText_detail_date.setText(detail_date);

        } else {//默认24时制
            String detail_date = ChangeToHour.changeTimeToDetailDate(timeInterval_start);
            mText_detail_date.setText(detail_date);

        }
        // Decoding and writing the share image is file I/O, so it runs off the main thread and
        // does not delay the screen.
        new Thread() {
            public void run() {
                initImagePath();
            }
        }.start();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // This request runs when coarse location is missing and asks for it under request
            // code 123, which onRequestPermissionsResult treats as default and ignores.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH);

        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        // The map fragment is looked up again on every resume, so onMapReady, and with it the
        // markers and track, runs each time the screen comes back; it clears the map first.
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Drawing waits for the asynchronous onMapReady callback; the fields it reads were already
        // set in onCreate.
        mapFragment.getMapAsync(this);
        inSports = preferences.getBoolean(Constants.PREFERENCES_INSPORTS, true);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_back:
                if (inSports){
                    // CLEAR_TOP brings an existing SportsActivity forward and removes activities
                    // above it, instead of adding another copy.
                    startActivity(new Intent(this, SportsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                finish();
                break;
            case R.id.top_back_set:
                // The GPSInfo carries only the ride's time interval, which serves as the match key
                // for deleting its stored rows; the screen then closes the same way as the back
                // button.
                GPSInfoService gpsInfoService = new GPSInfoService(this);
                GPSInfo gpsInfo = new GPSInfo();
                gpsInfo.setTimeInterval(myTimeInter);
                Log.i("myTime01==",myTimeInter);
                gpsInfoService.deleteByTimeInterval(gpsInfo);
                if (inSports){
                    startActivity(new Intent(this, SportsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                finish();
                break;

        }
    }

    private void showShare() {
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Without fine location, nothing is drawn here; the request uses code 1, and the track is
        // drawn in onRequestPermissionsResult once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //申请权限
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            Log.d(TAG, "申请权限！--onClick");
        } else {
            if (mMap != null) {
                Log.d(TAG, "有权限--onClick");
                checkPermission();

                mMap.setMyLocationEnabled(true);//在地图创建一个用于显示用户位置的图层

                mMap.getUiSettings().setMyLocationButtonEnabled(true);//显示默认的定位按钮
                mMap.getUiSettings().setAllGesturesEnabled(true);//所有的手势都可以使用


                if (myLocation != null) {
                    try {
                        jsonArray = new JSONArray(myLocation);
                        // The map and the point list are cleared first, because this callback runs
                        // again on every resume and would otherwise stack a second copy of the
                        // markers and track.
                        mMap.clear();
                        pointList.clear();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            longitude = Double.valueOf(jsonObject.getString("longitude"));
                            latitude = Double.valueOf(jsonObject.getString("latitude"));

                            // The start point gets a green marker and a zoom-13 camera, and the
                            // last point a red one. A one-point list gets only the start marker,
                            // because the i == 0 branch is checked first. An empty array draws
                            // nothing.
                            if (i == 0) {
                                //起点标记
                                LatLng start = new LatLng(latitude, longitude);
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 13));
                                mMap.addMarker(new MarkerOptions()
                                        .position(start)
                                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.location_green)));

                            } else if (i == jsonArray.length() - 1) {
                                //终点标记
                                LatLng latLng = new LatLng(latitude, longitude);
                                mMap.addMarker(new MarkerOptions()
                                        .position(latLng)
                                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.location_red)));

                            }
                            // Called for every point, including the first and last, after latitude
                            // and longitude hold that point.
                            drawTrack();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }


    /**
     * Each call adds a new polyline, built first from the current point alone and then reset to
     * the whole pointList. Three points therefore leave three overlapping red lines of 1, 2 and 3
     * points, and the last one covers the full route. Width 15 and geodesic segments apply to each
     * of them.
     */
    private void drawTrack() {
        //轨迹
        lalng = new LatLng(latitude, longitude);
        rectOptions = new PolylineOptions();
        rectOptions.add(lalng);

        polyline = mMap.addPolyline(rectOptions);
        polyline.setWidth(15);//宽度
        polyline.setColor(Color.RED);//颜色
        polyline.setGeodesic(true);//测地线
        // pointList is cleared before each draw, after a resume or the permission grant.
        pointList.add(lalng);//一段段添加
        polyline.setPoints(pointList);//一段段画线

    }


    public void checkPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "requestCode=" + requestCode);
        // Only code 1, the fine-location request from onMapReady, gets handling; code 123 from
        // initEvent falls to default.
        switch (requestCode) {
            case 1://定位
                //如果请求被拒绝，那么通常grantResults数组为空
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        //申请成功，进行相应操作

                        if (mMap != null) {
                            checkPermission();
                            // On a grant, this repeats the map setup from onMapReady.
                            mMap.setMyLocationEnabled(true);//在地图创建一个用于显示用户位置的图层
                            mMap.getUiSettings().setMyLocationButtonEnabled(true);//显示默认的定位按钮
                            mMap.getUiSettings().setAllGesturesEnabled(true);//所有的手势都可以使用
                            if (myLocation != null) {
                                try {
                                    jsonArray = new JSONArray(myLocation);
                                    // Unlike onMapReady, this path redraws the track without
                                    // clearing the map and without start or end markers; clearing
                                    // pointList makes the line start again from the first point.
                                    pointList.clear();

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        longitude = Double.valueOf(jsonObject.getString("longitude"));
                                        latitude = Double.valueOf(jsonObject.getString("latitude"));

                                        drawTrack();

                                    }


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        Log.d(TAG, "权限被拒绝--onRequestPermissionsResult");
                    }
                }
                break;
            default:
                break;
        }
    }

    //---share--------------
    private void initImagePath() {
        try {
            // Uses the external storage root when it is mounted and present, and otherwise the
            // app's private files directory.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    && Environment.getExternalStorageDirectory().exists()) {
                TEST_IMAGE = Environment.getExternalStorageDirectory().getAbsolutePath() + FILE_NAME;
            } else {
                TEST_IMAGE = getFilesDir().getAbsolutePath() + FILE_NAME;
            }
            File file = new File(TEST_IMAGE);
            // An existing file is kept as it is, so the icon is written only the first time.
            if (!file.exists()) {
                file.createNewFile();
                Bitmap pic = BitmapFactory.decodeResource(getResources(), R.mipmap.icon);
                FileOutputStream fos = new FileOutputStream(file);
                // The app icon resource is compressed to JPEG at quality 100 straight into the new
                // file.
                pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            TEST_IMAGE = null;
        }
    }

    /**
     * Starts with a slash because it is appended directly to an absolute directory path.
     */
    private static final String FILE_NAME = "/share_pic.jpg";
}
