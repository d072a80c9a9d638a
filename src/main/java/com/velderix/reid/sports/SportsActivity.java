/*
 * Runs a ride screen that times a ride, adds up distance and speed from data frames broadcast by
 * the Bluetooth service, records GPS fixes into a track on a Google map, and passes the totals to
 * a record screen and a local store when the rider saves. While riding, a Timer posts message 10
 * to mHandler once a second. Each tick advances current_time and adds the current speed's
 * one-second distance to ss, while messages 0 to 5 choose which figure the large dashboard value
 * shows. The Bluetooth receiver updates currentSpeed, the battery, the top speed, the odometer
 * bookkeeping in the v_ fields and the average speed. mLocationListener appends each fix to
 * mLocationArray while isStartLocation is set and isResume is clear, and adds it to pointList when
 * it lies 100 m or more from the previous one. Start, pause, continue and finish move the screen
 * through these flags in that order, and finishing with save hands the totals to
 * MotionRecordActivity and to gpsinfoService.
 */
package com.velderix.reid.sports;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.LocationSource.OnLocationChangedListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.velderix.reid.R;
import com.velderix.reid.bluetooth.LFBluetootService;
import com.velderix.reid.utils.ChangeToHour;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MyApplication;
import com.velderix.reid.utils.SystemUtility;
import com.velderix.reid.utils.YiHuoUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click and touch listeners, the map's LocationSource and my-location button
 * callbacks and the Google API client callbacks itself, so the views and the map all route their
 * events back into this one object and its shared fields.
 */
public class SportsActivity extends FragmentActivity implements OnClickListener,
		OnTouchListener, LocationSource.OnLocationChangedListener,
		GoogleMap.OnMyLocationButtonClickListener, OnMapReadyCallback,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationSource {
	private final static boolean D = true;
	private final static String TAG = SportsActivity.class.getSimpleName();
	private ImageView mTopBack, mHistoryMemory;
	private TextView mValue01, mValue02, mValue03, mValue04, mValue05,
			mValue06, mValue07, selectShowValue, mSpeedValue, mTime,
			selectTopSpeed, selectDistance, selectAvgSpeed, selectRemining,
			selectPower, selectTime,mTextView_current_time,
			mTextView_miles;// 仪表盘

	/**
	 * Dashboard figures fed by Bluetooth frames: sportsTopSpeed holds the top speed in tenths of
	 * km/h, sportsBattery a percentage from 0 to 100, sportsAvgSpeed the average already scaled by
	 * num, and sportsDistance the odometer-based ride distance, also scaled by num.
	 */
	private float sportsTopSpeed = 0.0f, sportsAvgSpeed = 0.0f,
			sportsDistance = 0.0f, sportsBattery = 0.0f;
	private FrameLayout flSportsStart, flSportsPause;
	private LinearLayout sportsContinueFinish, sportsReturnSave;
	private RelativeLayout sportsBottomTools;
	private SharedPreferences preferences;
	private Editor mEditor;
	private ConnectivityManager cm;
	private NetworkInfo networkInfo;
	private boolean isConnect;
	/**
	 * isStart means riding and not paused, isPause means paused and waiting for continue or
	 * finish, isResume stops location recording while paused, and isMap tracks whether the map
	 * overlay is shown so Back closes it first.
	 */
	private boolean isStart = false, isPause = false, isLock = false,
			isResume = false, isMap = false;
	private ViewFlipper mViewFlipper, viewFlipper01;
	private GPSInfoService gpsinfoService = null;
	private String sportsShowValue, unit, carStyle;
	private Bundle extras;
	private Handler mTimerHandler;
	/**
	 * Factor applied to km figures when they are shown, 1.0 for KPH and 0.621 for miles; onResume
	 * and every message 10 tick set it again from the unit preference.
	 */
	private double num = 1.0;

	/**
	 * Odometer bookkeeping, all scaled by num: v_start is the reading before the ride starts,
	 * v_resume the last reading taken while not paused, v_resume1 the distance covered during the
	 * current pause, v_resume_sum the total of finished pauses, and v_end the latest reading.
	 */
	double v_start=0, v_resume=0, v_resume1=0,v_resume_sum=0,
			v_end = 0;

	private SupportMapFragment mapFragment;
	private GoogleMap mMap;
	private GoogleApiClient mGoogleApiClient;
	private boolean myConnected;
	private OnLocationChangedListener mListener;
	private Location mLocation;
	private LocationManager mLocationManager;
	private List<LatLng> pointList;
	private Polyline polyline;
	private PolylineOptions rectOptions;
	private MarkerOptions markerOptions;
	private Marker marker;
	private String email, location;
	private LatLng startLat, lalng;
	/**
	 * Last known position; both coordinates start at 0.0, and mLocationListener uses the previous
	 * pair as the start of each step before overwriting it.
	 */
	private Double latitude = 0.0, longitude = 0.0, altitude = 0.0;
	private float mSpeed = 0;
	private JSONArray mLocationArray;
	private JSONObject mLocationObject;
	/**
	 * ss is the ride distance in km built by message 10 from the speed, totalDistance the
	 * odometer-based distance from the Bluetooth frames, and distance the step in metres between
	 * the last two fixes.
	 */
	private double distance, ss, totalDistance = 0;
	private double saveDistance = 0, saveTopSpeed = 0, saveAvgSpeed = 0;
	/**
	 * time is the ride length in seconds copied when saving, and timeInterval is the start time in
	 * seconds since the epoch set by startRide.
	 */
	private long time, time1, timeInterval, timeInterval_start, timeInterval_stop;
	/**
	 * Latest speed from a Bluetooth frame in km/h, read by each message 10 tick.
	 */
	private double currentSpeed=0;
	/**
	 * Highest raw speed seen, in tenths of km/h, for example 253 for 25.3 km/h; it is saved as the
	 * top speed.
	 */
	private int speedValue = 0;
	/**
	 * Ride seconds counted by message 10, also the divisor for the average speed.
	 */
	private int current_time=0;
	Map<String, String> map;
	/**
	 * isStop is set when a ride ends so the next fix draws a red marker. isStartLocation is true
	 * from startRide until finish and gates both the recording of fixes and the odometer branch
	 * that computes ride distance.
	 */
	private boolean isStop = false, isStartLocation = false;
	private Timer timer;
	private TimerTask locationTask;
	private Timer locationTime;
	private double avg_speed,topSpeed=0;
	String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sports);
		SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color);
		gpsinfoService = new GPSInfoService(SportsActivity.this);

		// initView must run before initEvent, which attaches listeners to the views it looks up,
		// and initMyLocation must build mGoogleApiClient before connect is called below.
		initView();
		initEvent();
		initMyLocation();
		findViewById(R.id.map).setVisibility(View.VISIBLE);
		mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		// onMapReady is called later with the map; until then mMap is null and the map branches
		// elsewhere are skipped.
		mapFragment.getMapAsync(this);
		mGoogleApiClient.connect();
		// 添加Action监听
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(LFBluetootService.ACTION_GATT_CONNECTED);
		filter.addAction(LFBluetootService.ACTION_GATT_DISCONNECTED);
		filter.addAction(LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED);
		filter.addAction(LFBluetootService.ACTION_DATA_AVAILABLE);
		// Frames from the Bluetooth service reach mReceiver while this activity is alive;
		// onDestroy unregisters it.
		registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	private void initView() {
		((TextView) findViewById(R.id.top_back_title))
				.setText(getText(R.string.sports_title));

		mTopBack = (ImageView) findViewById(R.id.top_back);
		mHistoryMemory = (ImageView) findViewById(R.id.sports_history_memory);

		mValue01 = (TextView) findViewById(R.id.sports_show_value01);
		mValue02 = (TextView) findViewById(R.id.sports_show_value02);
		mValue03 = (TextView) findViewById(R.id.sports_show_value03);
		mValue04 = (TextView) findViewById(R.id.sports_show_value04);
		mValue05 = (TextView) findViewById(R.id.sports_show_value05);
		mValue06 = (TextView) findViewById(R.id.sports_show_value06);
		mValue07 = (TextView) findViewById(R.id.sports_show_value07);
		selectShowValue = (TextView) findViewById(R.id.select_show_value);
		mSpeedValue = (TextView) findViewById(R.id.sports_speed_value);
		mTime = (TextView) findViewById(R.id.sports_time_value);

		selectTopSpeed = (TextView) findViewById(R.id.selector_sports_top_speed);
		selectDistance = (TextView) findViewById(R.id.selector_sports_distance);
		selectAvgSpeed = (TextView) findViewById(R.id.selector_sports_avg_speed);
		selectRemining = (TextView) findViewById(R.id.selector_sports_remaining);
		selectPower = (TextView) findViewById(R.id.selector_sports_power);
		selectTime = (TextView) findViewById(R.id.selector_sports_time);

		flSportsStart = (FrameLayout) findViewById(R.id.fl_sports_start);
		flSportsPause = (FrameLayout) findViewById(R.id.fl_sports_pause);
		sportsContinueFinish = (LinearLayout) findViewById(R.id.sports_continue_finish);
		sportsReturnSave = (LinearLayout) findViewById(R.id.sports_return_save);
		sportsBottomTools = (RelativeLayout) findViewById(R.id.sports_bottom_tools);
		mViewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		viewFlipper01 = (ViewFlipper) findViewById(R.id.viewFlipper01);
		mTextView_current_time = (TextView) findViewById(R.id.home_current_time);
		mTextView_miles = (TextView) findViewById(R.id.home_miles);
	}

	/**
	 * Wires the clickable views to onClick and the unlock strip and lock overlay to onTouch, loads
	 * the connection flag, and asks for the Bluetooth, location and storage permissions in one
	 * request.
	 */
	private void initEvent() {
		// The preferences object comes from MyApplication, so the choices saved here are read back
		// by onResume and by mHandler.
		preferences = MyApplication.preferences;
		mEditor = preferences.edit();

		findViewById(R.id.top_back).setOnClickListener(this);
		findViewById(R.id.sports_history_memory).setOnClickListener(this);
		findViewById(R.id.sports_map).setOnClickListener(this);
		findViewById(R.id.map_return).setOnClickListener(this);
		findViewById(R.id.sports_show_value0).setOnClickListener(this);
		findViewById(R.id.selector_sports_top_speed).setOnClickListener(this);
		findViewById(R.id.selector_sports_distance).setOnClickListener(this);
		findViewById(R.id.selector_sports_avg_speed).setOnClickListener(this);
		findViewById(R.id.selector_sports_remaining).setOnClickListener(this);
		findViewById(R.id.selector_sports_power).setOnClickListener(this);
		findViewById(R.id.selector_sports_time).setOnClickListener(this);
		findViewById(R.id.sports_start).setOnClickListener(this);
		findViewById(R.id.sports_pause).setOnClickListener(this);
		findViewById(R.id.sports_continue).setOnClickListener(this);
		findViewById(R.id.sports_finish).setOnClickListener(this);
		findViewById(R.id.sports_slide_unlock).setOnTouchListener(this);
		mViewFlipper.setOnTouchListener(this);

		mTimerHandler = new Handler();

		findViewById(R.id.sports_camera).setOnClickListener(this);
		findViewById(R.id.sports_lock).setOnClickListener(this);
		findViewById(R.id.sports_setting).setOnClickListener(this);

		// The connection state is read only here, so a change made after onCreate does not reach
		// the sports_start case until the activity is created again.
		isConnect = preferences.getBoolean(Constants.PREFERENCES_ISCONNECT,
				false);

		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// pointList holds the drawn track and mLocationArray the saved one; both start empty for
		// each new instance of the activity.
		pointList = new ArrayList<LatLng>();
		mLocationArray = new JSONArray();
		ActivityCompat.requestPermissions(this, new String[] {
				Manifest.permission.BLUETOOTH_ADMIN,
				Manifest.permission.BLUETOOTH,
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE }, 123);
	}

	/**
	 * Back is refused with a toast while riding or paused, so a ride has to be ended through the
	 * finish dialog. With the map overlay open, Back closes the overlay; otherwise it closes the
	 * screen. Returning true consumes the first press, so the default back handling does not run
	 * for it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			if (isStart) {
				Toast.makeText(SportsActivity.this,
						R.string.sports_pause_navigation, Toast.LENGTH_SHORT)
						.show();
			} else if (isPause) {
				Toast.makeText(SportsActivity.this,
						R.string.sports_stop_navigation, Toast.LENGTH_SHORT)
						.show();
			} else if (isMap) {
				isMap = false;
				findViewById(R.id.map_show).setVisibility(View.GONE);
			} else {
				finish();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restores the dashboard choice saved by the selector buttons: index 0 is distance, 1 top
		// speed, 2 average speed, 3 remaining range, 4 battery and 5 time, each sent as the
		// matching message. A stored value outside 0 to 5 sends nothing.
		sportsShowValue = preferences.getString(
				Constants.PREFERENCES_SPORTS_SHOW_VALUE, "0");
		Log.i("sportsShowValue==", sportsShowValue);
		unit = preferences.getString(Constants.PREFERENCES_PREFERENCE_UNIT,
				"KPH");
		carStyle = preferences.getString(Constants.PREFERENCES_CAR_STYLE,
				"reid01");
		// The unit defaults to KPH. Any stored value other than "KPH" is treated as miles with the
		// 0.621 factor.
		if (unit.equals("KPH")) {
			num = 1.0;
			mSpeedValue.setText("0.0 km/h");
			((TextView) findViewById(R.id.home_miles_unit))
					.setText(getText(R.string.sports_distance_kph));
		} else {
			num = 0.621;
			mSpeedValue.setText("0.0 MPH");
			((TextView) findViewById(R.id.home_miles_unit))
					.setText(getText(R.string.sports_distance_mph));
		}
		if (sportsShowValue.equals("0")) {
			mHandler.sendEmptyMessage(0);
		} else if (sportsShowValue.equals("1")) {
			mHandler.sendEmptyMessage(1);
		} else if (sportsShowValue.equals("2")) {
			mHandler.sendEmptyMessage(2);
		} else if (sportsShowValue.equals("3")) {
			mHandler.sendEmptyMessage(3);
		} else if (sportsShowValue.equals("4")) {
			mHandler.sendEmptyMessage(4);
		} else if (sportsShowValue.equals("5")) {
			mHandler.sendEmptyMessage(5);
		}
	}

	/**
	 * Disconnects the API client, unregisters the receiver, removes the location updates and
	 * cancels the one-second timer when the screen is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mGoogleApiClient.disconnect();
		unregisterReceiver(mReceiver);
		mLocationManager.removeUpdates(mLocationListener);
		if (locationTime != null) {
			locationTime.cancel();
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
			// Follows the same rules as the Back key in onKeyDown.
			case R.id.top_back:
				if (isStart) {
					Toast.makeText(SportsActivity.this,
							R.string.sports_pause_navigation, Toast.LENGTH_SHORT)
							.show();
				} else if (isPause) {
					Toast.makeText(SportsActivity.this,
							R.string.sports_stop_navigation, Toast.LENGTH_SHORT)
							.show();
				} else if (isMap) {
					isMap = false;
					findViewById(R.id.map_show).setVisibility(View.GONE);
				} else {
					finish();
				}
				break;
			// Each selector case shows its figure, marks only its own button selected, stores its
			// index for onResume, slides the selector panel away and hides it 800 ms later.
			case R.id.selector_sports_top_speed:
				mHandler.sendEmptyMessage(1);
				selectTopSpeed.setSelected(true);
				selectDistance.setSelected(false);
				selectAvgSpeed.setSelected(false);
				selectRemining.setSelected(false);
				selectPower.setSelected(false);
				selectTime.setSelected(false);
				mEditor.putString(Constants.PREFERENCES_SPORTS_SHOW_VALUE, "1");
				mEditor.commit();
				viewFlipper01.setInAnimation(AnimationUtils.loadAnimation(this,
						R.anim.from_down_out));
				viewFlipper01.setOutAnimation(AnimationUtils.loadAnimation(this,
						R.anim.from_up_in));
				viewFlipper01.showNext();
				mTimerHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						viewFlipper01.setVisibility(View.GONE);
					}
				}, 800);
				break;
			case R.id.selector_sports_distance:
				mHandler.sendEmptyMessage(0);
				selectTopSpeed.setSelected(false);
				selectDistance.setSelected(true);
				selectAvgSpeed.setSelected(false);
				selectRemining.setSelected(false);
				selectPower.setSelected(false);
				selectTime.setSelected(false);
				mEditor.putString(Constants.PREFERENCES_SPORTS_SHOW_VALUE, "0");
				mEditor.commit();
				viewFlipper01.setInAnimation(AnimationUtils.loadAnimation(this,
						R.anim.from_down_out));
				viewFlipper01.setOutAnimation(AnimationUtils.loadAnimation(this,
						R.anim.from_up_in));
				viewFlipper01.showNext();
				mTimerHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						viewFlipper01.setVisibility(View.GONE);
					}
				}, 800);
				break;
			case R.id.selector_sports_avg_speed:
				mHandler.sendEmptyMessage(2);
				selectTopSpeed.setSelected(false);
				selectDistance.setSelected(false);
				selectAvgSpeed.setSelected(true);
				selectRemining.setSelected(false);
				selectPower.setSelected(false);
				selectTime.setSelected(false);
				mEditor.putString(Constants.PREFERENCES_SPORTS_SHOW_VALUE, "2");
				mEditor.commit();
				viewFlipper01.setInAnimation(AnimationUtils.loadAnimation(this,
						R.anim.from_down_out));
				viewFlipper01.setOutAnimation(AnimationUtils.loadAnimation(this,
						R.anim.from_up_in));
				viewFlipper01.showNext();
				mTimerHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						viewFlipper01.setVisibility(View.GONE);
					}
				}, 800);
				break;
			case R.id.selector_sports_remaining:
				mHandler.sendEmptyMessage(3);
				selectTopSpeed.setSelected(false);
				selectDistance.setSelected(false);
				selectAvgSpeed.setSelected(false);
				selectRemining.setSelected(true);
				selectPower.setSelected(false);
				selectTime.setSelected(false);
				mEditor.putString(Constants.PREFERENCES_SPORTS_SHOW_VALUE, "3");
				mEditor.commit();
				viewFlipper01.setInAnimation(AnimationUtils.loadAnimation(this,
						R.anim.from_down_out));
				viewFlipper01.setOutAnimation(AnimationUtils.loadAnimation(this,
						R.anim.from_up_in));
				viewFlipper01.showNext();
				mTimerHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						viewFlipper01.setVisibility(View.GONE);
					}
				}, 800);
				break;
			case R.id.selector_sports_power:
				mHandler.sendEmptyMessage(4);
				selectTopSpeed.setSelected(false);
				selectDistance.setSelected(false);
				selectAvgSpeed.setSelected(false);
				selectRemining.setSelected(false);
				selectPower.setSelected(true);
				selectTime.setSelected(false);
				mEditor.putString(Constants.PREFERENCES_SPORTS_SHOW_VALUE, "4");
				mEditor.commit();
				viewFlipper01.setInAnimation(AnimationUtils.loadAnimation(this,
						R.anim.from_down_out));
				viewFlipper01.setOutAnimation(AnimationUtils.loadAnimation(this,
						R.anim.from_up_in));
				viewFlipper01.showNext();
				mTimerHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						viewFlipper01.setVisibility(View.GONE);
					}
				}, 800);
				break;
			case R.id.selector_sports_time:
				mHandler.sendEmptyMessage(5);
				selectTopSpeed.setSelected(false);
				selectDistance.setSelected(false);
				selectAvgSpeed.setSelected(false);
				selectRemining.setSelected(false);
				selectPower.setSelected(false);
				selectTime.setSelected(true);
				mEditor.putString(Constants.PREFERENCES_SPORTS_SHOW_VALUE, "5");
				mEditor.commit();
				viewFlipper01.setInAnimation(AnimationUtils.loadAnimation(this,
						R.anim.from_down_out));
				viewFlipper01.setOutAnimation(AnimationUtils.loadAnimation(this,
						R.anim.from_up_in));
				viewFlipper01.showNext();
				mTimerHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						viewFlipper01.setVisibility(View.GONE);
					}
				}, 800);
				break;
			// FLAG_ACTIVITY_CLEAR_TOP reuses a history screen already in the task by closing the
			// activities above it.
			case R.id.sports_history_memory:
				intent = new Intent(SportsActivity.this,
						HistoryMemoryActivity.class);
				startActivity(intent
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				break;
			case R.id.sports_start:
				// A ride starts only when the stored connection flag is true; otherwise a dialog
				// reports the disconnection and no state changes.
				if (isConnect) {
					isStart = true;
					mTopBack.setVisibility(View.GONE);
					findViewById(R.id.sports_lock).setVisibility(View.VISIBLE);
					flSportsStart.setVisibility(View.GONE);
					flSportsPause.setVisibility(View.VISIBLE);
					startRide();
				} else {
					SystemUtility.disconnectDialog(SportsActivity.this);
				}
				break;
			case R.id.sports_map:
				isMap = true;
				findViewById(R.id.map_show).setVisibility(View.VISIBLE);
				break;
			case R.id.map_return:
				isMap = false;
				findViewById(R.id.map_show).setVisibility(View.GONE);
				break;
			case R.id.sports_camera:
				startTakePhoto();
				break;
			case R.id.sports_pause:
				// Pausing cancels the timer so current_time and ss stop growing. isResume then
				// stops fixes being recorded and diverts odometer readings into v_resume1.
				flSportsPause.setVisibility(View.GONE);
				findViewById(R.id.sports_lock).setVisibility(View.INVISIBLE);
				sportsContinueFinish.setVisibility(View.VISIBLE);
				isPause = true;
				isStart = false;
				if (locationTime != null) {
					locationTime.cancel();
				}
				isResume = true;
				break;
			case R.id.sports_continue:
				flSportsPause.setVisibility(View.VISIBLE);
				findViewById(R.id.sports_lock).setVisibility(View.VISIBLE);
				sportsContinueFinish.setVisibility(View.GONE);
				isPause = false;
				isStart = true;
				isResume = false;
				// A cancelled java.util.Timer cannot be scheduled again, so continuing builds a
				// new Timer and task with the same one-second period as startRide.
				locationTime = new Timer();

				locationTask = new TimerTask() {

					@Override
					public void run() {
						mHandler.sendEmptyMessage(10);
					}
				};

				locationTime.schedule(locationTask, 0, 1000);

				break;
			case R.id.sports_finish:
				// The finish dialog decides whether the ride is discarded or saved.
				isMap = false;
				showSportsReturnSave();
				break;
			case R.id.sports_lock:
				// Locking slides in the mViewFlipper overlay and disables the dashboard, history
				// and map buttons; a vertical swipe handled in onTouch undoes both.
				mViewFlipper.setVisibility(View.VISIBLE);
				mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
						R.anim.from_down_in));
				mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
						R.anim.from_down_out));
				mViewFlipper.showPrevious();
				findViewById(R.id.sports_show_value0).setClickable(false);
				findViewById(R.id.sports_history_memory).setClickable(false);
				findViewById(R.id.sports_map).setClickable(false);
				selectShowValue.setClickable(false);
				break;
			case R.id.sports_show_value0:
				// Opens the selector panel that the selector cases above close again.
				viewFlipper01.setVisibility(View.VISIBLE);
				viewFlipper01.setInAnimation(AnimationUtils.loadAnimation(this,
						R.anim.from_down_in));
				viewFlipper01.setOutAnimation(AnimationUtils.loadAnimation(this,
						R.anim.from_down_out));
				viewFlipper01.showPrevious();
				break;
			case R.id.sports_setting:
				showMusicSetting();
				break;
			default:
				break;
		}
	}

	/**
	 * Resets the ride totals, switches on location on the map or starts tracking directly, and
	 * starts the one-second timer. Without fine-location permission it asks for it and returns
	 * before isStartLocation, timeInterval and the timer are set.
	 */
	private void startRide() {
		ss = 0;
		saveDistance = 0;
		saveTopSpeed = 0;
		saveAvgSpeed = 0;
		avg_speed = 0;
		speedValue = 0;
		current_time = 0;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
					1);
			Log.d(TAG, "申请权限！--onClick");
			return;
		} else {
			if (mMap != null) {
				Log.d(TAG, "有权限--onClick");
				checkPermission();
				mMap.setMyLocationEnabled(true);
				mMap.getUiSettings().setMyLocationButtonEnabled(true);
				mMap.getUiSettings().setAllGesturesEnabled(true);
			} else {
				// 没有地图(无Google Play服务)时 onMapReady 不会来, GPS 轨迹在这里开始
				getCurrentLocation();
			}
		}

		// From here fixes are recorded, and odometer frames go to the ride branch instead of
		// resetting v_start.
		isStartLocation = true;

		// Start time in whole seconds, for example 12,345,678 ms becomes 12345.
		timeInterval = (long) (System.currentTimeMillis() / 1e3);

		locationTime = new Timer();

		locationTask = new TimerTask() {

			@Override
			public void run() {
				mHandler.sendEmptyMessage(10);
			}
		};

		// The first tick runs at once and then every 1000 ms. The TimerTask runs on the Timer's
		// own thread and only posts message 10, so the view updates happen on mHandler's thread.
		locationTime.schedule(locationTask, 0, 1000);
	}

	/**
	 * Shows a full-width dialog at the bottom of the screen whose two buttons only close it.
	 */
	private void showMusicSetting() {
		final Dialog dialog = new Dialog(SportsActivity.this,
				R.style.dialog_warn);
		LayoutInflater inflater = LayoutInflater.from(SportsActivity.this);
		View contentView = inflater.inflate(R.layout.sports_setting_dialog,
				null);
		dialog.setContentView(contentView);

		/* 设置整个对话框的大小 */
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		dialogWindow.setAttributes(lp);
		dialogWindow.setGravity(Gravity.BOTTOM);

		dialog.findViewById(R.id.sports_open_music).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.findViewById(R.id.sports_add_music).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

	}

	/**
	 * Asks a camera app to take a picture through the IMAGE_CAPTURE action, with request code 1.
	 */
	private void startTakePhoto() {
		Intent mIntent = new Intent();
		mIntent.setAction("android.media.action.IMAGE_CAPTURE");
		mIntent.addCategory(Intent.CATEGORY_DEFAULT);
		startActivityForResult(mIntent, 1);
	}

	/**
	 * Shows a dialog sized to the display. Both of its buttons stop the timer and the location
	 * recording and clear the map before doing anything else.
	 */
	private void showSportsReturnSave() {
		final Dialog dialog = new Dialog(SportsActivity.this,
				R.style.dialog_warn);
		LayoutInflater inflater = LayoutInflater.from(SportsActivity.this);
		View contentView = inflater.inflate(R.layout.sports_finish_dialog, null);
		Display display = getWindowManager().getDefaultDisplay();
		int msgViewWidth = display.getWidth();
		int msgViewHeight = display.getHeight();

		dialog.setContentView(contentView, new ViewGroup.LayoutParams(
				msgViewWidth, msgViewHeight));

		// Return discards the ride: it starts this screen again as a fresh instance with zeroed
		// totals and an empty track, and finishes the current one.
		dialog.findViewById(R.id.sports_return).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						isPause = false;
						isStart = false;
						mTopBack.setVisibility(View.VISIBLE);
						flSportsStart.setVisibility(View.VISIBLE);
						flSportsPause.setVisibility(View.GONE);
						sportsContinueFinish.setVisibility(View.GONE);
						isStop = true;
						if (locationTime != null) {
							locationTime.cancel();
						}
						if(locationTask != null) {
							locationTask.cancel();
						}
						isStartLocation = false;
						if (mMap != null) {
							mMap.clear();
						}
						dialog.dismiss();
						startActivity(new Intent(SportsActivity.this,
								SportsActivity.class)
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
						finish();
					}
				});
		// Save keeps the totals and passes them on through turnToTrackHistory; the timer is
		// cancelled first so no new ticks are scheduled before the values are copied.
		dialog.findViewById(R.id.sports_save).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						isPause = false;
						isStart = false;
						mTopBack.setVisibility(View.VISIBLE);
						flSportsStart.setVisibility(View.VISIBLE);
						flSportsPause.setVisibility(View.GONE);
						sportsContinueFinish.setVisibility(View.GONE);
						findViewById(R.id.map_show).setVisibility(View.GONE);
						isStop = true;
						if (locationTime != null) {
							locationTime.cancel();
						}
						if(locationTask != null) {
							locationTask.cancel();
						}
						isStartLocation = false;
						if (mMap != null) {
							mMap.clear();
						}

						checkPermission();

						turnToTrackHistory();
						dialog.dismiss();
					}
				});
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

	}

	/**
	 * Copies the ride totals into the save fields and stores them on a background thread through
	 * save. It then opens MotionRecordActivity with the same values as strings and closes this
	 * screen.
	 */
	private void turnToTrackHistory() {
		new Thread() {
			@Override
			public void run() {
				super.run();
				SystemClock.sleep(1500);
			}
		};
		// The message is only queued and runs after this method returns, so the values copied
		// below do not include that tick.
		mHandler.sendEmptyMessage(10);
		location = changeJsonToData(mLocationArray);

		// time is in seconds, saveDistance in km from ss, saveTopSpeed in tenths of km/h from
		// speedValue, and saveAvgSpeed is the average scaled by num.
		time = current_time;
		saveDistance = ss;
		saveTopSpeed = speedValue;
		saveAvgSpeed = avg_speed;
		timeInterval_stop = System.currentTimeMillis();
		timeInterval_start =  timeInterval;

		// save reads these fields on its own thread; they are all assigned before start is called,
		// so it sees these values.
		new Thread(new Runnable() {
			@Override
			public void run() {
				save();
			}
		}).start();

		Intent intent = new Intent();
		intent.setClass(SportsActivity.this, MotionRecordActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("location", changeJsonToData(mLocationArray));

		// Each value goes as a string under its Constants key; timeInterval is seconds since the
		// epoch and current_time the ride seconds.
		bundle.putString(Constants.PREFERENCES_DISTANCE, saveDistance + "");
		bundle.putString(Constants.PREFERENCES_TOP_SPEED, saveTopSpeed + "");
		bundle.putString(Constants.PREFERENCES_TIMEINTERVAL, timeInterval + "");
		bundle.putString(Constants.PREFERENCES_TIME, current_time + "");
		bundle.putString(Constants.PREFERENCES_AVG_SPEED, saveAvgSpeed + "");

		intent.putExtras(bundle);

		startActivity(intent);

		mTextView_miles.setText("0.00");
		mValue01.setText("0.00");
		mEditor.putBoolean(Constants.PREFERENCES_INSPORTS, true).commit();
		finish();
	}

	/**
	 * Turns the track and totals into strings and stores them as one GPSInfo record through
	 * gpsinfoService.
	 */
	public void save() {

		String current_location;
		String current_start;
		String current_distance;
		String current_ntime;
		String current_topSpeed;
		String current_avgSpeed;

		current_location = changeJsonToData(mLocationArray);
		current_start = timeInterval+"";
		current_distance = saveDistance+"";
		current_ntime = time+"";
		current_topSpeed = saveTopSpeed+"";
		current_avgSpeed = saveAvgSpeed+"";

		GPSInfo _GPSInfo = new GPSInfo(current_location, current_start,
				current_distance, current_ntime, current_topSpeed,
				current_avgSpeed);
		// An empty track serialises to "[]", so a ride without a single recorded fix is logged but
		// not stored.
		if (!current_location.equals("[]"))
			gpsinfoService.insert(_GPSInfo);


		Log.w(TAG, "save_location--" + current_location + " current_start--"
				+ current_start + " current_distance--" + current_distance
				+ " current_ntime--" + current_ntime + " current_topSpeed--"
				+ current_topSpeed + " current_avgSpeed--" + current_avgSpeed);
	}

	// 将JSONArray转为String
	public String changeJsonToData(JSONArray jsonArray) {
		// Builds the JSON text by hand, one object per fix with the keys altitude, longitude and
		// latitude in that order, and a comma after every object but the last. getString returns
		// each number's text, so the values appear unquoted: one fix of 1.5, 2.5, 3.5 yields
		// [{"altitude":1.5,"longitude":2.5,"latitude":3.5}], and an empty array yields [].
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < jsonArray.length(); i++) {

			// An element whose fields cannot be read is printed and left out.
			try {
				JSONObject obj = (JSONObject) jsonArray.get(i);
				String altitude = obj.getString("altitude");
				String longitude = obj.getString("longitude");
				String latitude = obj.getString("latitude");
				if (i == jsonArray.length() - 1) {
					sb.append("{" + "\"altitude\":" + altitude + ","
							+ "\"longitude\":" + longitude + ","
							+ "\"latitude\":" + latitude + "" + "}");

					LatLng sw = new LatLng(Double.valueOf(obj
							.getString("latitude")), Double.valueOf(obj
							.getString("longitude")));
				} else {
					sb.append("{" + "\"altitude\":" + altitude + ","
							+ "\"longitude\":" + longitude + ","
							+ "\"latitude\":" + latitude + "" + "},");
				}
				if (i == 0) {
					LatLng sw = new LatLng(Double.valueOf(obj
							.getString("latitude")), Double.valueOf(obj
							.getString("longitude")));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Unlocks on a vertical swipe that ends more than 50 px above or below where the finger went
	 * down. ACTION_DOWN returns true so the view keeps receiving the gesture and ACTION_UP
	 * arrives.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchDownY = event.getY();
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			touchUpY = event.getY();
			if (Math.abs(touchUpY - touchDownY) > 50) {
				mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
						R.anim.from_down_out));
				mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
						R.anim.from_up_in));
				mViewFlipper.showNext();

				// After the 800 ms slide the overlay is hidden and the buttons disabled by the
				// lock case become clickable again.
				mTimerHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mViewFlipper.setVisibility(View.GONE);
						findViewById(R.id.sports_show_value0).setClickable(true);
						selectShowValue.setClickable(true);
						findViewById(R.id.sports_history_memory).setClickable(true);
						findViewById(R.id.sports_map).setClickable(true);
					}
				}, 800);
			}
			return true;
		}
		return false;
	}

	private float touchUpY, touchDownY;
	/**
	 * Runs the dashboard updates. Messages 0 to 5 show one figure in selectShowValue with its unit
	 * in mValue02 and make only the matching detail view visible; message 10 is the one-second
	 * ride tick.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			preferences = MyApplication.preferences;
			unit = preferences.getString(Constants.PREFERENCES_PREFERENCE_UNIT,
					"KPH");
			super.handleMessage(msg);
			switch (msg.what) {
				case 0: // 当前里程
					// ss is in km; with MPH, num is 0.621, so 10.00 km shows as 6.21.
					selectShowValue.setText(String.format("%.2f", ss * num)+ "");
					mValue01.setVisibility(View.VISIBLE);
					mValue03.setVisibility(View.GONE);
					mValue04.setVisibility(View.GONE);
					mValue05.setVisibility(View.GONE);
					mValue06.setVisibility(View.GONE);
					mValue07.setVisibility(View.GONE);
					if (unit.equals("MPH")) {
						mValue02.setText("miles");
					} else {
						mValue02.setText("km");
					}
					break;
				case 1: // 最高速度

					// sportsTopSpeed is in tenths of km/h, so 253 shows as 25.30 in KPH or 15.71
					// in MPH.
					selectShowValue.setText(String.format("%.2f",sportsTopSpeed*num/10)
							+ "");
					mValue01.setVisibility(View.GONE);
					mValue03.setVisibility(View.VISIBLE);
					mValue04.setVisibility(View.GONE);
					mValue05.setVisibility(View.GONE);
					mValue06.setVisibility(View.GONE);
					mValue07.setVisibility(View.GONE);
					if (unit.equals("MPH")) {
						mValue02.setText("MPH");
					} else {
						mValue02.setText("km/h");
					}
					break;
				case 2: // 平均速度

					// No num here, because sportsAvgSpeed is already scaled by num when the
					// odometer frame computes it.
					selectShowValue.setText(String.format("%.2f", sportsAvgSpeed)
							+ "");
					mValue01.setVisibility(View.GONE);
					mValue03.setVisibility(View.GONE);
					mValue04.setVisibility(View.VISIBLE);
					mValue05.setVisibility(View.GONE);
					mValue06.setVisibility(View.GONE);
					mValue07.setVisibility(View.GONE);
					if (unit.equals("MPH")) {
						mValue02.setText("MPH");
					} else {
						mValue02.setText("km/h");
					}
					break;
				case 3: // 剩余里程

					// Remaining range is 12 times the battery fraction, scaled by num: 50 % gives
					// 6.00 km or 3.73 miles.
					selectShowValue.setText("" + String.format("%.2f", 12d * num
							* sportsBattery * 0.01));
					mValue01.setVisibility(View.GONE);
					mValue03.setVisibility(View.GONE);
					mValue04.setVisibility(View.GONE);
					mValue05.setVisibility(View.VISIBLE);
					mValue06.setVisibility(View.GONE);
					mValue07.setVisibility(View.GONE);
					mValue05.setText("0.00");
					if (unit.equals("MPH")) {
						mValue02.setText("Miles");
					} else {
						mValue02.setText("km");
					}
					break;
				case 4: // 剩余电量

					selectShowValue.setText(sportsBattery + "");
					mValue01.setVisibility(View.GONE);
					mValue03.setVisibility(View.GONE);
					mValue04.setVisibility(View.GONE);
					mValue05.setVisibility(View.GONE);
					mValue06.setVisibility(View.VISIBLE);
					mValue07.setVisibility(View.GONE);
					mValue02.setText("%");
					break;
				case 5: // 运动时间
					selectShowValue.setText(ChangeToHour.changeTomin(current_time));
					mValue01.setVisibility(View.GONE);
					mValue03.setVisibility(View.GONE);
					mValue04.setVisibility(View.GONE);
					mValue05.setVisibility(View.GONE);
					mValue06.setVisibility(View.GONE);
					mValue07.setVisibility(View.VISIBLE);
					mValue02.setText("");
					break;
				case 10:
					// The time is shown before current_time is increased, so the first tick after
					// start shows zero seconds.
					mTextView_current_time.setText(ChangeToHour.changeTomin(current_time));
					mTime.setText(ChangeToHour.changeTomin(current_time));
					mValue07.setText(ChangeToHour.changeTomin(current_time));
					// One tick is one second, so the step added to ss is currentSpeed / 3600 km:
					// at 36 km/h it is 36 / 36 × 0.01 = 0.01 km, and 100 such ticks add 1 km.
					current_time++;
					// 每秒按当前速度(km/h)累加的里程(km)
					ss += currentSpeed/36*0.01;
					Log.i("ss_ss==",String.valueOf(ss));
					Log.i("ss_ssv==",String.valueOf(currentSpeed));
					// The unit is read again from preferences on every message, so a unit change
					// made elsewhere applies from the next tick. num is 0.621 for MPH and 1.0 for
					// KPH.
					if(unit.equals("MPH")){
						num = 0.621;
						mTextView_miles.setText(String.format(Locale.CHINA,"%.2f",ss * num));
						mValue01.setText(String.format(Locale.CHINA,"%.2f",ss * num));
					}else{
						num = 1.0;
						mTextView_miles.setText(String.format(Locale.CHINA,"%.2f",ss * num));
						mValue01.setText(String.format(Locale.CHINA,"%.2f",ss * num));
					}
					break;
			}
		}
	};

	/**
	 * Fixes are handled by mLocationListener; this callback has an empty body.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	/**
	 * Gets the platform LocationManager used for GPS and network updates and builds the Play
	 * services client, whose callbacks only set myConnected.
	 */
	private void initMyLocation() {
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// myConnected records whether the API client is connected; it is set here and cleared on
		// suspension.
		myConnected = true;
	}

	@Override
	public void onConnectionSuspended(int cause) {
		myConnected = false;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public boolean onMyLocationButtonClick() {
		// With no fix yet, it returns false, which lets the map run its own my-location behaviour;
		// otherwise it moves the camera to the last fix at zoom 13 and returns true to consume the
		// click.
		if (mLocation == null) {
			return false;
		}
		LatLng cameraPos = new LatLng(mLocation.getLatitude(),
				mLocation.getLongitude());
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPos, 13));
		return true;
	}

	@Override
	public void activate(OnLocationChangedListener onLocationChangedListener) {
		// Keeps the listener the map supplies while this object serves as its location source;
		// deactivate clears it.
		mListener = onLocationChangedListener;
	}

	@Override
	public void deactivate() {
		mListener = null;
	}

	@Override
	public void onMapReady(final GoogleMap googleMap) {
		// Called once the map is ready. With fine-location permission it turns on the location
		// layer and controls and starts updates through getCurrentLocation; otherwise it asks for
		// the permission and stops.
		mMap = googleMap;

		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
					1);
			Log.d(TAG, "申请权限！--onClick");
			return;
		} else {
			if (mMap != null) {
				Log.d(TAG, "有权限--onClick");
				checkPermission();
				mMap.setMyLocationEnabled(true);
				mMap.getUiSettings().setMyLocationButtonEnabled(true);
				mMap.getUiSettings().setAllGesturesEnabled(true);
				getCurrentLocation();
			}
		}
	}

	/**
	 * Registers mLocationListener with each enabled provider and uses the last known fix to place
	 * a green marker. When both providers are enabled, the network result is read second and
	 * overwrites mLocation, and overwrites latitude and longitude when it is not null.
	 */
	private void getCurrentLocation() {
		boolean GPS = mLocationManager.isProviderEnabled("gps");
		boolean NetWork = mLocationManager.isProviderEnabled("network");
		if (GPS || NetWork) {
			if (GPS) {
				// Get the location information and update the UI
				if (ActivityCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						&& ActivityCompat.checkSelfPermission(this,
								Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// With neither location permission granted, no updates are requested and no
					// marker is drawn.
					return;
				}
				// Updates are asked for at most every 1000 ms and every 1 m of movement. The
				// listener records the fixes of a running, unpaused ride.
				mLocationManager.requestLocationUpdates("gps", 1000, 1, mLocationListener);

				// The last known fix gives a position at once, before the first update arrives.
				mLocation = mLocationManager.getLastKnownLocation("gps");
				if (mLocation != null) {
					Log.d(TAG, mLocation.getLatitude() + "--gps--"
							+ mLocation.getLongitude());
					longitude = mLocation.getLongitude();
					latitude = mLocation.getLatitude();
				}
			}
			if (NetWork) {
				// Get the location information and update the UI
				mLocationManager.requestLocationUpdates("network", 1000, 1, mLocationListener);
				checkPermission();
				mLocation = mLocationManager.getLastKnownLocation("network");
				if (mLocation != null) {
					Log.d(TAG, mLocation.getLatitude() + "--wifi--"
							+ mLocation.getLongitude());
					longitude = mLocation.getLongitude();
					latitude = mLocation.getLatitude();
				}
			}
		}
		if (mLocation != null) {
			drawMarker(mLocation, R.mipmap.location_green);
		}
	}

	/**
	 * mMap.clear removes every marker and polyline, including the drawn track, before the new
	 * marker is added and the camera is animated to it at zoom 13. Without a map it does nothing.
	 */
	private void drawMarker(final Location location, int iconResId) {
		if (mMap != null) {
			mMap.clear();
			LatLng place = new LatLng(location.getLatitude(),
					location.getLongitude());
			markerOptions = new MarkerOptions().position(place)
					.icon(BitmapDescriptorFactory.fromResource(iconResId))
					.title("Current Position");
			marker = mMap.addMarker(markerOptions);
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(place, 13));
		}

	}

	/**
	 * Handles each fix from both providers: it measures the step from the previous position,
	 * extends the map track for long steps, and appends the fix to the saved track while
	 * recording.
	 */
	private LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				// startLat is taken from the fields before they are overwritten below, so it holds
				// the previous fix; on the first fix it is 0.0, 0.0.
				startLat = new LatLng(latitude, longitude);
				Log.d(TAG, "onLocationChanged2---latitude2=" + latitude
						+ "longitude=" + longitude);
				mLocation = location;
				latitude = mLocation.getLatitude();
				longitude = mLocation.getLongitude();
				altitude = mLocation.getAltitude();
				lalng = new LatLng(latitude, longitude);

				Log.d(TAG, "onLocationChanged2---latitude3=" + latitude
						+ "longitude=" + longitude);
				distance = getDistance(startLat, lalng);
				Log.d(TAG, "distance=" + distance);
				// A polyline segment is added only when the step is at least 100 m, a ride is
				// running and it is not paused.
				if (distance >= 100 && isStartLocation == true
						&& isResume == false) {
					if (topSpeed < mLocation.getSpeed()) {
						topSpeed = mLocation.getSpeed();
					}
					if (mMap != null) {
					// Each long step adds a new Polyline and gives it the whole pointList, so the
					// map holds one polyline per step, each drawn from the start of the track.
					rectOptions = new PolylineOptions();
					rectOptions.add(lalng);
					polyline = mMap.addPolyline(rectOptions);
					polyline.setWidth(15);
					polyline.setColor(Color.RED);
					polyline.setGeodesic(true);

					// pointList grows only on these long steps, so the drawn line is coarser than
					// mLocationArray, which takes every recorded fix.
					pointList.add(lalng);
					polyline.setPoints(pointList);
					}

					Log.d(TAG, "speed=" + topSpeed);
				}
				// 画标签
				if (isStop == true && mMap != null) {
					drawMarker(mLocation, R.mipmap.location_red);
					isStop = false;
					marker.remove();
				}
				// Every fix of a running, unpaused ride is stored once in mLocationArray.
				if (isStartLocation == true && isResume == false) {
					mLocationObject = changeDataToJson(altitude,
							longitude, latitude);
					mLocationArray.put(mLocationObject);
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Bond and GATT events are only logged. Data frames in two formats, 10 bytes and 6 bytes,
	 * update speed, battery, top speed and the odometer figures; a frame that matches neither
	 * length and marker pattern is ignored.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)) {
					case BluetoothDevice.BOND_NONE:
						Log.e(TAG, "BluetoothDevice not bonded");
						break;
					case BluetoothDevice.BOND_BONDING:
						Log.e(TAG, "BluetoothDevice bonding");
						break;
					case BluetoothDevice.BOND_BONDED:
						Log.e(TAG, "BluetoothDevice bonded");
						break;
					default:
						break;
				}
			} else if (LFBluetootService.ACTION_GATT_CONNECTED.equals(action)) {
				Log.d(TAG, LFBluetootService.ACTION_GATT_CONNECTED);
			} else if (LFBluetootService.ACTION_GATT_DISCONNECTED.equals(action)) {
				Log.d(TAG, LFBluetootService.ACTION_GATT_DISCONNECTED);
			} else if (LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				Log.d(TAG, LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED);
			} else if (LFBluetootService.ACTION_DATA_AVAILABLE.equals(action)) {
				Log.d(TAG, LFBluetootService.ACTION_DATA_AVAILABLE);
				byte[] data = intent.getByteArrayExtra(LFBluetootService.EXTRA_DATA);
				// 10字节数据帧: 0xAA开头, 0xBB结尾, 第9字节为异或校验
				if (data.length == 10 && (data[0] & 0xff) == 0xAA
						&& (data[9] & 0xff) == 0xBB
						&& (YiHuoUtil.getXor(data) & 0xff) == (data[8] & 0xff)) {
					// Byte 1 is the command, byte 3 the battery percentage, and bytes 4 and 5 the
					// speed in tenths of km/h, high byte first. The mileage is assembled from
					// bytes 5 to 7, high byte first, also in tenths. For example, bytes 4 and 5 of
					// 0x01 and 0x2C give 300, which is 30.0 km/h.
					int cmd = data[1] & 0xff;
					int battery = data[3] & 0xff;
					int speed = (data[4] & 0xff) << 8 | (data[5] & 0xff);
					int mileage = (data[5] & 0xff) << 16 | (data[6] & 0xff) << 8
							| (data[7] & 0xff);
					// Command 0xA1 refreshes the speed, top-speed, range and battery views at
					// once, so they stay current whichever figure is selected.
					if (cmd == 0xA1) { // 电量和速度
						if (battery < 0) {
							battery = 0;
						} else if (battery > 100) {
							battery = 100;
						}
						sportsBattery = battery;
						double speedKmh = speed / 10.0;
						// topSpeed keeps whole km/h because the cast drops the fraction, so 25.7
						// becomes 25.
						if (speedKmh > topSpeed) {
							topSpeed = (int) speedKmh;
						}
						// currentSpeed stays in km/h, so the per-second distance step ss is in km;
						// the display applies num.
						currentSpeed = speed / 10.0f;
						// speedValue keeps raw tenths and never falls during a ride; startRide
						// sets it back to 0.
						if (speedValue <= speed) {
							speedValue = speed;
						}
						if (unit.equals("MPH")) {
							mSpeedValue.setText(String.format("%.2f", currentSpeed * num) + "MPH");
						} else {
							mSpeedValue.setText(String.format("%.2f", currentSpeed * num) + "km/h");
						}
						sportsTopSpeed = speedValue;
						mValue03.setText("" + String.format("%.2f", sportsTopSpeed * num / 10.0));
						mValue05.setText("" + String.format("%.2f", num * 12d * sportsBattery * 0.01));
						mValue06.setText(sportsBattery + "%");
					} else if (cmd == 0xA2) { // 总里程
						if (!isStartLocation) {
							double startMileage = mileage / 10.0f;
							v_start = num * startMileage;
							v_resume = startMileage * num;
							Log.d(TAG, "value=start-----------" + v_start);
						} else {
							v_end = mileage / 10.0f * num;
							Log.d(TAG, "value=end-----------" + v_end);
							if (isResume) {
								v_resume1 = v_end - v_resume;
							} else {
								v_resume_sum += v_resume1;
								v_resume1 = 0;
								v_resume = mileage * num / 10.0;
								totalDistance = v_end - v_start - v_resume_sum;
							}
							Log.d(TAG, "v_resume_sum-----------" + v_resume_sum);
							Log.d(TAG, "totalDistance-----------" + totalDistance);
							sportsDistance = (float) totalDistance;
							// The shown average uses ss rather than totalDistance and is refreshed
							// only when an odometer frame arrives: 0.5 km after 1800 s gives 0.5 /
							// 1800 × 3600 = 1.00.
							mValue04.setText(String.format("%.2f", ss * num / current_time * 3600.0));
							avg_speed = ss * num / current_time * 3600.0;
							sportsAvgSpeed = (float) avg_speed;
						}
					}
				}
				// 6字节数据帧: 0xAA开头, 0xBB结尾
				if (data.length == 6 && (data[0] & 0xff) == 0xAA
						&& (data[5] & 0xff) == 0xBB) {
					// Byte 1 is the command. For 0xF1, byte 2 is the battery percentage and byte 3
					// the speed in tenths of km/h; value joins bytes 2 and 3, high byte first, and
					// for 0xF3 it is the odometer reading in tenths.
					int cmd = data[1] & 0xff;
					int high = data[2] & 0xff;
					int low = data[3] & 0xff;
					int value = (high & 0xff) << 8 | (low & 0xff);
					if (cmd == 0xF1) { // 电量和速度
						int battery;
						if (high < 0) {
							battery = 0;
						} else if (high > 100) {
							battery = 100;
						} else {
							battery = high;
						}
						sportsBattery = battery;
						// The speed byte is capped at 200, that is 20.0 km/h, before it becomes
						// currentSpeed and the top speed.
						if (low < 0) {
							low = 0;
						} else if (low > 200) {
							low = 200;
						}
						double valueKmh = value / 10.0;
						if (valueKmh > topSpeed) {
							topSpeed = (int) valueKmh;
						}
						// As with the 10-byte frame, this speed stays in km/h while the display
						// below applies num.
						currentSpeed = low / 10.0;
						if (speedValue <= low) {
							speedValue = low;
						}
						if (unit.equals("MPH")) {
							mSpeedValue.setText(String.format("%.2f", low * num / 10.0) + "MPH");
						} else {
							mSpeedValue.setText(String.format("%.2f", low * num / 10.0) + "km/h");
						}
						sportsTopSpeed = speedValue;
						mValue03.setText("" + String.format("%.2f", sportsTopSpeed * num / 10.0));
						mValue05.setText("" + String.format("%.2f", num * 12d * sportsBattery * 0.01));
						mValue06.setText(sportsBattery + "%");
					} else if (cmd == 0xF3) { // 总里程
						if (!isStartLocation) {
							double startMileage = value / 10.0f;
							v_start = num * startMileage;
							v_resume = startMileage * num;
							Log.d(TAG, "value=start-----------" + v_start);
						} else {
							v_end = value / 10.0f * num;
							Log.d(TAG, "value=end-----------" + v_end);
							if (isResume) {
								v_resume1 = v_end - v_resume;
							} else {
								v_resume_sum += v_resume1;
								v_resume1 = 0;
								v_resume = value * num / 10.0;
								totalDistance = v_end - v_start - v_resume_sum;
							}
							Log.d(TAG, "v_resume_sum-----------" + v_resume_sum);
							Log.d(TAG, "totalDistance-----------" + totalDistance);
							sportsDistance = (float) totalDistance;
							mValue04.setText(String.format("%.2f", ss * num / current_time * 3600.0));
							avg_speed = ss * num / current_time * 3600.0;
							sportsAvgSpeed = (float) avg_speed;
						}
					}
				}
			}
		}
	};

	// 将数据转为JSONObject
	public JSONObject changeDataToJson(double altitude, double longitude,
			double latitude) {
		// JSONObject.put rejects NaN and infinite doubles with a JSONException, which is printed;
		// the object is still returned with the keys set before the failure.
		JSONObject jb = new JSONObject();
		try {
			jb.put("altitude", altitude);
			jb.put("longitude", longitude);
			jb.put("latitude", latitude);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jb;
	}

	// 根据经纬度计算两点间的距离
	public double getDistance(LatLng LatLng1, LatLng LatLng2) {
		// Uses the spherical law of cosines and converts the result to metres. Two points one
		// degree of latitude apart on the same meridian give acos(cos 1°) = 0.01745 rad, times
		// 6371 km is about 111.2 km, returned as about 111195 m.
		double mR = 6371.0; // radius of Earth in km
		double lat1 = LatLng1.latitude * (Math.PI / 180.0);
		double lat2 = LatLng2.latitude * (Math.PI / 180.0);
		double lon1 = LatLng1.longitude * (Math.PI / 180.0);
		double lon2 = LatLng2.longitude * (Math.PI / 180.0);

		return Math.acos(Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1)
				* Math.cos(lat2) * Math.cos(lon2 - lon1))
				* mR * 1000;
	}

	/**
	 * Queries the grant state of fine location and, when that is denied, of coarse location; it
	 * returns nothing and shows no prompt.
	 */
	public void checkPermission() {
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_COARSE_LOCATION);
		}

	}
}
