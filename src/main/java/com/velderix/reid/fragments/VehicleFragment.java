/*
 * Drives a vehicle dashboard screen from Bluetooth broadcasts. The receiver parses 10-byte and
 * 6-byte binary frames, which start with 0xAA and end with 0xBB, into battery, speed, trip,
 * odometer, mode and power state, and passes text replies for unit, lock, headlight, mode and
 * model id to checkCarStyle. Taps send text or hex commands through LFBluetootService and re-query
 * the state 200 ms later. A one-second timer opens a 90-second sampling window while logged in and
 * connected, and mHandler accumulates distance and then posts it with top speed through Volley.
 * isSend gates the windows, and ratioNum scales every displayed speed and distance.
 */
package com.velderix.reid.fragments;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.velderix.reid.R;
import com.velderix.reid.bluetooth.DiscoverActivity;
import com.velderix.reid.bluetooth.LFBluetootService;
import com.velderix.reid.sports.SportsActivity;
import com.velderix.reid.ui.ModeSelectActivity;
import com.velderix.reid.ui.SettingActivity;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MyApplication;
import com.velderix.reid.utils.SystemUtility;
import com.velderix.reid.utils.VolleySingleton;
import com.velderix.reid.utils.YiHuoUtil;
import com.velderix.reid.view.CircleView;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class VehicleFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "VehicleFragment";
	/**
	 * Constant true, so every D-guarded log in the receiver is always written.
	 */
	private static final boolean D = true;
	// Intent 请求码
	private static final int REQUEST_CONNECT_DEVICE = 1;
	
	/**
	 * Taken from getContext() in onViewCreated and used to register and unregister the receiver,
	 * build dialogs and reach the Volley queue.
	 */
	private Context mContext;

	private View rootView;
	private ImageView mBluetoothIv, mSettingIv, mPinIv, mEnjoyIv;
	private TextView mSpeedStyleTv, mODOStyleTv, mTRIPStyleTv, mODOTv, mTRIPTv, mSpeedTv, mBatteryTv, mLockBtn;
	/**
	 * JSON body for one window, keyed by the upload time in epoch seconds as a decimal; rebuilt on
	 * every postSpeedDistant call.
	 */
	private String mileageArr;
	private long timeStart;
	private String languageCode;
	private SharedPreferences preference;
	/**
	 * Model name sent with each upload; loaded from preferences on resume and replaced when
	 * checkCarStyle recognises a model id.
	 */
	private String carNumber;
	/**
	 * True while a toggle command waits for its 200 ms follow-up query; taps on lock, headlight or
	 * boost mode are ignored until it clears.
	 */
	private boolean isClick;
	/**
	 * Ride mode digit shown in mModeTv, taken from type-161 frames.
	 */
	private String modeStyle = "1";
	private String myTime;
	/**
	 * Latest odometer value from type-162 frames; beforeDistant takes the same value only while
	 * isSend is true.
	 */
	private int distant = 0;
	private int beforeDistant = 0;
	private TimerTask updateTask, challengeTimeTask;
	private SharedPreferences.Editor mEditor;
	private String token;
	private boolean isLogin;
	private Animation operatingAnim;
	/**
	 * Model key picked by checkCarStyle. It selects which control panel showCarView shows and
	 * which queries checkUnitLock sends. onResume overwrites this initial value from preferences,
	 * defaulting to reid01.
	 */
	private String carStyle = "tomoloo2111";
	private boolean isSendCarStyle, isResume;
	private ValueAnimator indicatorAnimator;
	private int height, width, height01, width01;
	private ViewGroup.LayoutParams layoutParams;
	private HashMap<String, String> mapSpeedDistant;
	/**
	 * 1 for kilometres and 0.62 for miles, set by mHandler messages 0 and 1. For example, 25.0
	 * km/h is shown as 15.5 in miles.
	 */
	private double ratioNum = 1;
	private String imagePath;
	/**
	 * Either "KPH" or "MPH". Read on resume, updated by +UNIT= replies, and used to pick the speed
	 * clamp limits.
	 */
	private String mUnit;
	/**
	 * Power state for the standby toggle. Flipped on tap and overwritten by type-247 frames.
	 */
	private boolean isStart = false;
	/**
	 * Set only by type-247 frames; while true, the mode-select screen is refused.
	 */
	private boolean isRiding = false;
	private String receiveValue;
	/**
	 * updateTime is the one-second gate timer. challengeTime is the 10 ms sampling timer, created
	 * anew for each window.
	 */
	private Timer updateTime, challengeTime;

	/**
	 * Last states reported by the vehicle. isConnect becomes true on any data broadcast and false
	 * on disconnect or services-discovered.
	 */
	private boolean headLightOn, l1Lock, isConnect = false;
	/**
	 * Boost mode "1" to "3" as last reported; boost_mode_btn sends the next one in the cycle.
	 */
	private String currentMode = "1";

	@ViewInject(R.id.vehicle_dial)
	ImageView vehicle_dial_iv;//仪表背景
	
	@ViewInject(R.id.vehicle_battery_iv)
	ImageView vehicle_battery_iv;//电量背景
	
	@ViewInject(R.id.vehicle_dial_speed)
	CircleView vehicle_dial_speed;//仪表指针
	
	@ViewInject(R.id.boost_mode_ll)
	LinearLayout boost_mode_ll;
	
	@ViewInject(R.id.boost_headlight_btn)
	ImageView boost_headlight_btn;
	
	@ViewInject(R.id.boost_lock_btn)
	ImageView boost_lock_btn;
	
	@ViewInject(R.id.boost_mode_btn)
	ImageView boost_mode_btn;
	
	@ViewInject(R.id.vehicle_havocplus_mode)
	TextView vehicle_havocplus_mode_tv1;
	
	@ViewInject(R.id.vehicle_havocplus_standby)
	TextView vehicle_havocplus_standby_tv1;
	
	private TextView mModeTv;
	
	private int[] speedIconArray;
	/**
	 * Six battery images, indexed by charge level: index 0 below 15 % and index 5 above 80 %.
	 */
	private int[] batteryIconArray;
	
	/**
	 * Speed after the unit ratio and the display clamp; this is what the needle and the speed text
	 * show.
	 */
	private float speedValue = 0f;
	private float showSpeed = 0f;
	/**
	 * Highest km/h seen in the current window; startTime resets it and the upload divides it by
	 * 3.6.
	 */
	private double topSpeed = 0;
	private String checkCodeXor;
	private String valueAi,valueDi,valueBi;
	/**
	 * Per window: current_time counts seconds, windowDistance counts metres, and currentSpeed
	 * holds the latest unclamped km/h.
	 */
	private double current_time=0,windowDistance=0,currentSpeed=0;
	/**
	 * True when no window is running or awaiting a reply. The gate task clears it to open a
	 * window; a skipped window or any upload outcome sets it back.
	 */
	private boolean isSend;

	/**
	 * Handler built with the no-argument constructor, so it uses the looper of the thread that
	 * creates the fragment. Timer ticks (message 10) are posted here so the accumulation and the
	 * view updates run on that thread rather than the timer thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				ratioNum = 1;
				mODOStyleTv.setText(getText(R.string.vehicle_odo_km));
				mTRIPStyleTv.setText(getText(R.string.vehicle_trip_km));
				mSpeedStyleTv.setText("KMH");
				vehicle_dial_iv.setImageResource(R.mipmap.vehicle_dial_kmh);
				break;
			case 1:
				ratioNum = 0.62;
				mODOStyleTv.setText(getText(R.string.vehicle_odo_mph));
				mTRIPStyleTv.setText(getText(R.string.vehicle_trip_mph));
				mSpeedStyleTv.setText("MPH");
				vehicle_dial_iv.setImageResource(R.mipmap.vehicle_dial_mph);
				break;
			case 10:
				// 每10毫秒累计一次行驶距离，满90秒后上传
				current_time+=0.01;
				// km/h divided by 3.6 gives m/s, and each 10 ms tick adds a hundredth of that. At
				// 18 km/h: 5 m/s gives 0.05 m per tick, and 9000 ticks over 90 s give 450 m.
				windowDistance+=currentSpeed/3.6 *0.01;
				// A sample is posted only when 0 < windowDistance <= 800 m. Otherwise isSend is set straight
				// back to true, so the once-a-second check starts a new window without uploading.
				if(current_time>=90){
					// Ticks are stopped before the decision, so no further message 10 adds
					// distance to a window that is being posted or skipped.
					stopTime();
					current_time=0;
					if(windowDistance>0&&windowDistance<=800)
						postSpeedDistant();
					else
						isSend=true;
				}
				break;
			}
		}
	};

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// attachToRoot is false because the fragment manager attaches the returned view itself.
		rootView = inflater.inflate(R.layout.fragment_vehicle, container, false);
		ViewUtils.inject(this, rootView);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// initView must run before initEvent because initEvent sets listeners on the views it
		// finds. timeStart comes after initView has set isSend to true, so the first window can
		// open.
		mContext = getContext();
		initView();
		initEvent();
		timeStart();
		
		// 注册蓝牙状态与仪表数据广播
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		mFilter.addAction(LFBluetootService.ACTION_GATT_CONNECTED);
		mFilter.addAction(LFBluetootService.ACTION_GATT_DISCONNECTED);
		mFilter.addAction(LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED);
		mFilter.addAction(LFBluetootService.ACTION_DATA_AVAILABLE);
		mFilter.addAction(LFBluetootService.ACTION_BLE_CODE_OK);
		// Not exported to other apps; onDestroy unregisters it.
		mContext.registerReceiver(mReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Every second, on the timer thread, opens a sampling window when the login preference is
	 * true, isConnect is set and isSend shows no window running. Clearing isSend first keeps later
	 * ticks from opening a second window.
	 */
	private void timeStart(){
		updateTime = new Timer();
		updateTask = new TimerTask() {
			@Override
			public void run() {
				if(MyApplication.preferences.getBoolean(Constants.PREFERENCES_ISLOGIN, false) 
						&& isConnect){
					if(isSend){
						isSend=false;
						startTime();
					}
				}
			}
		};
		updateTime.schedule(updateTask, 0, 1000);
	}
	
	private void initView() {
		preference = MyApplication.preferences;
		mEditor = preference.edit();
		// Starts true so the gate task may open the first window.
		isSend = true;

		mBluetoothIv = rootView.findViewById(R.id.vehicle_bluetooth);
		mSettingIv = rootView.findViewById(R.id.vehicle_setting);
		mPinIv = rootView.findViewById(R.id.vehicle_pin);
		mModeTv = rootView.findViewById(R.id.vehicle_mode);
		mEnjoyIv = rootView.findViewById(R.id.vehicle_enjoy);

		mBatteryTv = rootView.findViewById(R.id.vehicle_battery_tv);
		mODOStyleTv = rootView.findViewById(R.id.vehicle_odo_style);
		mODOTv = rootView.findViewById(R.id.vehicle_odo);
		mTRIPStyleTv = rootView.findViewById(R.id.vehicle_trip_style);
		mTRIPTv = rootView.findViewById(R.id.vehicle_trip);
		mSpeedTv = rootView.findViewById(R.id.vehicle_speed);
		mSpeedStyleTv = rootView.findViewById(R.id.vehicle_speed_style);

		mLockBtn = rootView.findViewById(R.id.vehicle_l1_lock_btn);
	}

	private void initEvent() {
		mTimeHandler = new Handler();
		mBluetoothIv.setOnClickListener(this);
		mSettingIv.setOnClickListener(this);
		mModeTv.setOnClickListener(this);
		mEnjoyIv.setOnClickListener(this);
		rootView.findViewById(R.id.vehicle_map).setOnClickListener(this);
		rootView.findViewById(R.id.vehicle_havocplus_mode_fl).setOnClickListener(this);
		rootView.findViewById(R.id.vehicle_havocplus_standby_fl).setOnClickListener(this);
		mLockBtn.setOnClickListener(this);

		boost_headlight_btn.setOnClickListener(this);
		boost_lock_btn.setOnClickListener(this);
		boost_mode_btn.setOnClickListener(this);
	
		speedIconArray=new int[]{R.mipmap.vehicle_speed00,R.mipmap.vehicle_speed01,R.mipmap.vehicle_speed02,R.mipmap.vehicle_speed03,
				R.mipmap.vehicle_speed04,R.mipmap.vehicle_speed05,R.mipmap.vehicle_speed06,R.mipmap.vehicle_speed07,
				R.mipmap.vehicle_speed08,R.mipmap.vehicle_speed09,R.mipmap.vehicle_speed10,R.mipmap.vehicle_speed11,
				R.mipmap.vehicle_speed12,R.mipmap.vehicle_speed13};
		batteryIconArray=new int[]{R.mipmap.vehicle_battery1,R.mipmap.vehicle_battery10,
				R.mipmap.vehicle_battery2,R.mipmap.vehicle_battery3,
				R.mipmap.vehicle_battery4,R.mipmap.vehicle_battery5};
		
		// Loads a rotation animation into operatingAnim without starting it.
		setXuanZhuan();
		defaultView();

	}

	/**
	 * Zeroes all readouts, the battery image and the needle. Called at startup and whenever the
	 * connection is reported lost.
	 */
	private void defaultView(){
		mODOTv.setText("0.0");
		mTRIPTv.setText("0.0");
		mSpeedTv.setText("0.0");
		mBatteryTv.setText("0%");
		vehicle_dial_speed.setMax(360);
		
		//默认复位为关
		mLockBtn.setSelected(false);
		vehicle_battery_iv.setImageResource(R.mipmap.vehicle_battery0);
		showSpeed = 0f;
		setSpeedValue(showSpeed);
	}

	/**
	 * 仪表指针动画
	 */
	@SuppressLint("ObjectAnimatorBinding")
	public void setSpeedValue(float f){
		// Each unit of speed turns the pin 9.0625 degrees, with a zero-duration animator so it
		// jumps at once. The arc progress is the negated gap to 290 degrees: 32 gives 290° and
		// progress 0, 20 gives 181.25° and progress −108, and 0 gives −290.
		double speedf = f * 9.0625;
		indicatorAnimator = ObjectAnimator.ofFloat(mPinIv, "rotation", (float) speedf);
		indicatorAnimator.setDuration(0);
		indicatorAnimator.start();
		vehicle_dial_speed.setProgress((int)-(290-speedf));
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.w("TTTT", "onResume");
		// Preferences are re-read on every resume, so changes made on the settings screen take
		// effect when the user comes back.
		languageCode = SystemUtility.getLocaleLanguage(mContext);//获取设备语言
		isSendCarStyle = true;
		isResume = true;
		mUnit = preference.getString(Constants.PREFERENCES_PREFERENCE_UNIT, "KPH");// 获取单位值
		isLogin = preference.getBoolean(Constants.PREFERENCES_ISLOGIN, false);
		token = preference.getString(Constants.PREFERENCES_TOKEN, "");
		carNumber = preference.getString(Constants.PREFERENCES_CARNUMBER, "REID L1");
		carStyle = preference.getString(Constants.PREFERENCES_CAR_STYLE, "reid01");// 默认REID车辆型号
		
		showCarView(carStyle);
		showModeView(modeStyle);

		// Only the exact "KPH" selects kilometres; any other stored value is shown in miles.
		if (mUnit.equals("KPH")) {// 单位为KPH时显示KM
			mHandler.sendEmptyMessage(0);// 0为公里，1为英里
		} else {
			mHandler.sendEmptyMessage(1);
		}
	}
	
	private void showModeView(String mode){
		// Any value other than "2" or "3", including an empty one, shows "1".
		if (mode.equals("2"))
			mModeTv.setText("2");
		else if(mode.equals("3"))
			mModeTv.setText("3");
		else
			mModeTv.setText("1");
	}

	@Override
	public void onPause() {
		super.onPause();
		isResume = false;
	}

	private void startTime(){
		// Resets the window accumulators and starts a new Timer that posts message 10 every 10 ms.
		// A Timer cannot be reused once cancelled, so each window needs a fresh one.
		windowDistance=0;
		topSpeed=0;
		current_time=0;
		timeStart = (long) (System.currentTimeMillis()/1000.0);
		challengeTime = new Timer();
		challengeTimeTask = new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(10);
			}
		};
		challengeTime.schedule(challengeTimeTask, 0 , 10);
	}
	
	private void stopTime(){
		// Null checks cover the case where no window was ever started.
		if(challengeTime != null)
			challengeTime.cancel();
		if(challengeTimeTask != null)
			challengeTimeTask.cancel();
	}
	
	private void postSpeedDistant(){
		// Sends top speed in m/s and distance in metres; for example, a top speed of 25.2 km/h is
		// sent as 7.0.
		mileageArr = "{\""+ System.currentTimeMillis()/1000.0 +"\":{\"topSpeed\":" + topSpeed/3.6 + ",\"distance\":"
				+ windowDistance + "}}";
		mapSpeedDistant = new HashMap<>();
		mapSpeedDistant.put("token", token);
		mapSpeedDistant.put("mileageArr", mileageArr);
		mapSpeedDistant.put("carNumber", carNumber);
		mapSpeedDistant.put("method", "updateActivityInfo");
		Log.i("mileageArr_token==","mileageArr=="+mileageArr+"  carNumber=="+carNumber+"  method==updateActivityInfo");
		final StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.CHALLENGE_URL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("updateActivityInfo===",response);
						try {
							JSONObject jsonObject = new JSONObject(response);
							String statusStr = jsonObject.getString("status");
							// isSend is set back to true on every outcome, success or failure,
							// an answer that is not JSON included, so the next window can start.
							if(statusStr.equals("0")){
								isSend=true;
							}else{
								isSend=true;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							isSend=true;
						}catch (Exception e){
							e.printStackTrace();
							isSend=true;
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("volleyerror","erro2");
						isSend=true;
					}
				}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return mapSpeedDistant;
			}
		};
		VolleySingleton.getVolleySingleton(mContext).addToRequestQueue(stringRequest);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregister broadcast listeners
		mContext.unregisterReceiver(mReceiver);
		// Cancelling both timers stops ticks and gate checks from reaching mHandler after the
		// fragment is gone.
		if(updateTask!=null)
			updateTask.cancel();
		if(updateTime!=null)
			updateTime.cancel();
		if(challengeTime!=null)
			challengeTime.cancel();
		if(challengeTimeTask!=null)
			challengeTimeTask.cancel();
	}

	/**
	 * Created in initEvent and used for the delayed follow-up queries after commands.
	 */
	private Handler mTimeHandler;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.vehicle_bluetooth:
			startActivityForResult(
					new Intent(mContext, DiscoverActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
					REQUEST_CONNECT_DEVICE);
			break;
		case R.id.vehicle_setting:
			startActivity(new Intent(mContext, SettingActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;
		case R.id.vehicle_map:// 地图
			startActivity(new Intent(mContext, SportsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;
		case R.id.vehicle_enjoy://享骑说明
			showEnjoyDialog();
			break;	
		case R.id.vehicle_l1_lock_btn://L1上锁
		case R.id.boost_lock_btn:
			// A lock change is refused while currentSpeed is above zero. Otherwise the opposite of
			// the last reported l1Lock is sent, and a query 200 ms later lets the reply in
			// checkCarStyle update the buttons.
			if(isConnect){
				if(currentSpeed>0){
					dialogRiding();
				}else{
					if(!isClick){
						isClick=true;
						if(l1Lock)
							LFBluetootService.getInstent().sendString("+LOCK=0");
						else
							LFBluetootService.getInstent().sendString("+LOCK=1");
						mTimeHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								LFBluetootService.getInstent().sendString("+LOCK=?");
								isClick = false;
							}
						},200);
					}
				}
			}else{
				SystemUtility.disconnectDialog(getActivity());
			}
			break;
		case R.id.boost_headlight_btn://Boost大灯
			// Unlike lock and mode, the headlight toggle is not blocked while moving.
			if(isConnect){
				if(!isClick){
					isClick=true;
					if(headLightOn)
						LFBluetootService.getInstent().sendString("HLGT=0");
					else
						LFBluetootService.getInstent().sendString("HLGT=1");
					mTimeHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							LFBluetootService.getInstent().sendString("HLGT=?");
							isClick = false;
						}
					},200);
				}
			}else{
				SystemUtility.disconnectDialog(getActivity());
			}
			break;
		case R.id.boost_mode_btn://Boost模式
			if(isConnect){
				if(currentSpeed>0){
					dialogRiding();
				}else{
					if(!isClick){
						isClick=true;
						// Cycles 1 to 2 to 3 to 1; any unexpected currentMode sends 1.
						if(currentMode.equals("1"))
							LFBluetootService.getInstent().sendString("+MODE=2");
						else if(currentMode.equals("2"))
							LFBluetootService.getInstent().sendString("+MODE=3");
						else
							LFBluetootService.getInstent().sendString("+MODE=1");
						mTimeHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								LFBluetootService.getInstent().sendString("+MODE=?");
								isClick = false;
							}
						},200);
					}
				}
			}else{
				SystemUtility.disconnectDialog(getActivity());
			}
			break;
			
		case R.id.vehicle_havocplus_mode_fl://havoc plus模式
			if(isConnect){
				// Guarded by isRiding from type-247 frames rather than by currentSpeed.
				if(isRiding)
					Toast.makeText(mContext, R.string.riding, Toast.LENGTH_SHORT).show();
				else
					startActivity(new Intent(mContext, ModeSelectActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}else{
				SystemUtility.disconnectDialog(getActivity());
			}
			break;
		case R.id.vehicle_havocplus_standby_fl:
			if(isConnect){
				if(currentSpeed>0){
					dialogRiding();
				}else{
					// isStart and the label change immediately, before any reply arrives; a later
					// type-247 frame overwrites both.
					if(isStart){
						isStart=false;
						vehicle_havocplus_standby_tv1.setText(getText(R.string.vehicle_standby));
						LFBluetootService.getInstent().sendHexString("AA0F000CBB");
					}else{
						isStart=true;
						vehicle_havocplus_standby_tv1.setText(getText(R.string.vehicle_poweron));
						LFBluetootService.getInstent().sendHexString("AA0F010BBB");
					}
				}
			}else{
				SystemUtility.disconnectDialog(getActivity());
			}
			break;			
		}
	}

	private void dialogRiding() {
		// Reuses the dialog_no_login layout with the riding text. It closes on OK or on a touch
		// outside.
		final Dialog mDialog = new Dialog(mContext, R.style.dialog_warn);
		View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_no_login, null);
		mDialog.setContentView(view);
		((TextView) mDialog.findViewById(R.id.tv_no_data)).setText(mContext.getText(R.string.riding_tips));
		mDialog.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		mDialog.setCanceledOnTouchOutside(true);// 点击空白处可取消
		mDialog.show();
	}
	
	// 接收蓝牙连接状态与仪表数据的广播
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

				// Bond state changes are only logged.
				switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)) {
				case BluetoothDevice.BOND_BONDING:
					if (D)
						Log.e(TAG, "BluetoothDevice bonding");
					break;

				case BluetoothDevice.BOND_BONDED:
					if (D)
						Log.e(TAG, "BluetoothDevice bonded");
					break;

				case BluetoothDevice.BOND_NONE:
					if (D)
						Log.e(TAG, "BluetoothDevice not bonded");
					break;
				}

			} else if (LFBluetootService.ACTION_BLE_CODE_OK.equals(action)) {
				// 不做处理
			} else if (LFBluetootService.ACTION_GATT_CONNECTED.equals(action)) {
				if (D)
					Log.d(TAG, LFBluetootService.ACTION_GATT_CONNECTED);
			} else if (LFBluetootService.ACTION_GATT_DISCONNECTED.equals(action)) {
				if (D)
					Log.d(TAG, LFBluetootService.ACTION_GATT_DISCONNECTED);
				isConnect = false;
				defaultView();
				mEditor.putBoolean(Constants.PREFERENCES_ISCONNECT, isConnect);//保存断开状态
				mEditor.commit();
			} else if (LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				// Services-discovered is treated like a disconnect until the first data broadcast
				// sets isConnect back to true.
				isConnect = false;
				defaultView();
				mEditor.putBoolean(Constants.PREFERENCES_ISCONNECT, isConnect);//保存断开状态
				mEditor.commit();
				if (D)
					Log.d(TAG, LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED);
			} else if (LFBluetootService.ACTION_DATA_AVAILABLE.equals(action)) {
				isConnect = true;
				// apply persists asynchronously, unlike the commit calls on the disconnect paths.
				mEditor.putBoolean(Constants.PREFERENCES_ISCONNECT, true).apply();
				final byte[] value = intent.getByteArrayExtra(LFBluetootService.EXTRA_DATA);
				// Decoded with the platform default charset. Every payload, text or binary, passes
				// through checkCarStyle before the frame checks.
				String dataStr=new String(value);
				checkCarStyle(dataStr);// 车辆型号更改并改变显示界面
				//判断校验和、包头、包尾
				if(value.length==10&&(value[0]&0xff)==170&&(value[9]&0xff)==187
						&&(YiHuoUtil.getXor(value)&0xff)==(value[8]&0xff)
						){
					// Byte 1 is the frame type. Type 161 carries battery in byte 3, speed in bytes
					// 4–5 big-endian in tenths of km/h, and a status byte 7. Type 162 uses bytes
					// 3–4 as trip and bytes 5–7 as odometer.
					int valueAi = value[1] & 0xFF;
					int batteryValue=value[3] & 0xFF;
					int beforeTripValue=value[7] & 0xFF;
					int speedNum=(value[4] &0xFF)<<8 | value[5] & 0xFF;
					int tripValue=(value[3] &0xFF)<<8 | value[4] & 0xFF;
					// Byte 5 is the most significant, then byte 6, then byte 7: bytes 01 02 03
					// give 66051, shown as 6605.1 km.
					int odoValue=(value[6] &0xFF)<<8| (value[5] &0xFF)<<16 | value[7] & 0xFF;
					// Writes the field, as two hex digits; for example 0x5 becomes "05".
					valueDi=Integer.toHexString(beforeTripValue);
					if(valueDi.length()<2)
						valueDi="0"+valueDi;
					switch (valueAi) {
					case 161://电量速度实时
						// The reported battery is clamped to 100. The on-screen speed is clamped
						// separately to 20 MPH or 32 KPH, and the needle shows that same value.
						if (batteryValue > 100)
							batteryValue = 100;
						
						if(speedNum<0)//负数显示0
							speedNum = 0;
						//当前电量
						((TextView) rootView.findViewById(R.id.vehicle_battery_tv)).setText(batteryValue + "%");
						// For example, 18 % is above 15 but not above 20, so it shows index 1.
						if(batteryValue>80)
							vehicle_battery_iv.setImageResource(batteryIconArray[5]);
						else if(batteryValue>60)
							vehicle_battery_iv.setImageResource(batteryIconArray[4]);
						else if(batteryValue>40)
							vehicle_battery_iv.setImageResource(batteryIconArray[3]);
						else if(batteryValue>20)
							vehicle_battery_iv.setImageResource(batteryIconArray[2]);
						else if(batteryValue>=15)
							vehicle_battery_iv.setImageResource(batteryIconArray[1]);
						else
							vehicle_battery_iv.setImageResource(batteryIconArray[0]);
						/* 最高车速 单位为KMH */
						double topSpeedNum = ((double) speedNum / 10);// 默认显示速度换算公里
						if (topSpeedNum > topSpeed)// 最高速度值用于上传
							topSpeed = topSpeedNum;

						showSpeed = (float) speedNum / 10;
						currentSpeed=topSpeedNum;
						speedValue = (float) (showSpeed * ratioNum);//默认显示速度换算公里
						
						if (mUnit.equals("MPH")) {//最高20MPH
							if (speedValue > 20)
								speedValue = 20;
						} else {//最高32KPH
							if (speedValue > 32)
								speedValue = 32;
						}
						setSpeedValue(speedValue);
						mSpeedTv.setText("" + String.format("%.1f", speedValue));
						//当前模式
						modeStyle=valueDi.substring(1, 2);
						if((carStyle.equals("reid07")||carStyle.equals("reid08")))
							;
						else
							showModeView(modeStyle);
						
						break;
					case 162:
						// Example: 1234 is shown as "123.4" in km or "76.5" in miles.
						mTRIPTv.setText(String.format("%.1f", tripValue * ratioNum /10));//分段里程
						mODOTv.setText(String.format("%.1f", odoValue * ratioNum /10));//总里程
						if(isSend)
							beforeDistant = odoValue;
						distant = odoValue;
						break;
					}
					
				}
				// Six-byte frames are checked only for the 0xAA header and 0xBB trailer; no
				// checksum is compared.
				if(value.length ==6 && (value[0]&0xff)==170 && (value[5]&0xff)==187){
					int valueAi = value[1] & 0xFF;
					int valueBiNum = value[2] & 0xFF;
					int valueDiNum = value[3] & 0xFF;
					// Bytes 2–3 big-endian, used as the distance in type 242 and type 243 frames.
					int mileageNum = ((value[2] & 0xFF) << 8) + (value[3] & 0xFF);
					// These locals shadow the valueBi and valueDi fields for the rest of this
					// branch.
					String valueBi=Integer.toHexString(valueBiNum);
					if(valueBi.length()<2)
						valueBi="0"+valueBi;
					String valueDi=Integer.toHexString(valueDiNum);
					if(valueDi.length()<2)
						valueDi="0"+valueDi;
					switch (valueAi) {
					case 241:
						// Battery comes from byte 2, clamped and bucketed like the 10-byte frame.
						// Speed is a single byte, so it can reach at most 25.5 km/h.
						if (valueBiNum>100) {
							valueBiNum = 100;
						}
						if(valueBiNum>80)
							vehicle_battery_iv.setImageResource(batteryIconArray[5]);
						else if(valueBiNum>60)
							vehicle_battery_iv.setImageResource(batteryIconArray[4]);
						else if(valueBiNum>40)
							vehicle_battery_iv.setImageResource(batteryIconArray[3]);
						else if(valueBiNum>20)
							vehicle_battery_iv.setImageResource(batteryIconArray[2]);
						else if(valueBiNum>=15)
							vehicle_battery_iv.setImageResource(batteryIconArray[1]);
						else
							vehicle_battery_iv.setImageResource(batteryIconArray[0]);
						((TextView) rootView.findViewById(R.id.vehicle_battery_tv)).setText(valueBiNum + " %"); // 电池电量
						/* 最高车速 单位为KMH */
						double topSpeedNum1 = ((double) valueDiNum / 10);// 默认显示速度换算公里
						if (topSpeedNum1 > topSpeed)// 最高速度值用于上传
							topSpeed = topSpeedNum1;
						currentSpeed=topSpeedNum1;
						// In this format the speed is byte 3 in tenths of a km/h, clamped for
						// display to 12 MPH or 20 KPH. The needle uses the clamped value too.
						speedValue = (float) (valueDiNum / 10f * ratioNum);
						
						if (mUnit.equals("MPH")) {//最高12MPH
							if (speedValue > 12)
								speedValue = 12;
						} else {//最高20KPH
							if (speedValue > 20)
								speedValue = 20;
						}
						setSpeedValue(speedValue);

						mSpeedTv.setText(String.format("%.1f",speedValue));
						break;
					case 242:
						mTRIPTv.setText(String.format("%.1f", mileageNum * ratioNum /10));//分段里程
						break;
					case 243:
						mODOTv.setText(String.format("%.1f", mileageNum * ratioNum /10));//总里程
						break;
					case 246:
						// The second hex digit of byte 2: 0–2 shows "1", 3–4 shows "2", 5–6 shows
						// "3", and higher values leave the label unchanged. For example, 0x04
						// shows "2".
						String mode = valueBi.substring(1, 2);
						int b_mode = Integer.parseInt(mode, 16);
						if (b_mode <= 2) {
							vehicle_havocplus_mode_tv1.setText("1");
						} else if (b_mode <= 4) {
							vehicle_havocplus_mode_tv1.setText("2");
						} else if (b_mode <= 6) {
							vehicle_havocplus_mode_tv1.setText("3");
						}
						break;
					case 247:
						Log.i("kaiguanjiValueBi==",valueDi);
						// The second hex digit of byte 3. Digits other than 0 and 1 leave the
						// label and isStart as they were, and isRiding is cleared for every digit
						// except 3.
						String kaiguanji = valueDi.substring(1, 2);
						Log.i("kaiguanji==",kaiguanji);
						if ("0".equals(kaiguanji))
						{
							vehicle_havocplus_standby_tv1.setText(getText(R.string.vehicle_standby));
							isStart=false;
						} else if ("1".equals(kaiguanji))
						{
							vehicle_havocplus_standby_tv1.setText(getText(R.string.vehicle_poweron));
							isStart=true;
						}
						if(kaiguanji.equals("3"))//0为待机，1为开机，3为骑行中
							isRiding = true;
						else
							isRiding = false;
						break;
					}
					
				}
			} 
		}
	};
	
	/**
	 * The queries are staggered at 200, 400 and 600 ms so the replies come back one at a time. The
	 * unit is always queried, the lock for every model except reid01, and reid07/reid08 also ask for
	 * the headlight.
	 */
	private void checkUnitLock() {
		mTimeHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				LFBluetootService.getInstent().sendString("+UNIT=?");
			}
		},200);
		if(!carStyle.equals("reid01"))
			mTimeHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					LFBluetootService.getInstent().sendString("+LOCK=?");
				}
			},400);
		// For reid07 and reid08 the earlier condition is also true, so +LOCK=? is queued twice at
		// 400 ms.
		if(carStyle.equals("reid07")||carStyle.equals("reid08")){
			mTimeHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					LFBluetootService.getInstent().sendString("+LOCK=?");
				}
			},400);
			mTimeHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					LFBluetootService.getInstent().sendString("HLGT=?");
				}
			},600);
		}
	}

	// 判断激活车辆类型
	private void checkCarStyle(String string) {
		String returnString = string;
		try {
			returnString = new String(string.getBytes("utf-8"), "gbk");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		 
			if (returnString.contains("imoogoo")) {
				if (returnString.equals("imoogoo-reid01")||returnString.equals("imoogoo-reid06")) {
					carStyle = "reid01";
					carNumber = "REID E4";
					LFBluetootService.getInstent().sendString("+LOCK=0");//默认为开
				}else if (returnString.equals("imoogoo-reid02")||returnString.equals("imoogoo-reid05")||
						returnString.equals("imoogoo-reid10")) {
					carStyle = "reid02";
					carNumber = "REID E4-PLUS";
				} else if (returnString.equals("imoogoo-reid03")) {
					carStyle = "reid03";
					carNumber = "Vertex eSkateboard";
				} else if (returnString.equals("imoogoo-reid04")) {
					carStyle = "reid04";
					carNumber = "Havoc Plus";
				} else if (returnString.equals("imoogoo-reid07")||returnString.equals("imoogoo-reid12")||
						returnString.equals("imoogoo-reid13")) {
					carStyle = "reid07";
					carNumber = "Reid Boost";
				}  else if (returnString.equals("imoogoo-reid08")||returnString.equals("imoogoo-reid09")) {
					carStyle = "reid08";
					carNumber = "Overdrive";
				}  else if (returnString.equals("imoogoo-reid11")) {
					carStyle = "reid11";
					carNumber = "Reid E4 Plus";
				}
				
				Log.i("code_ok_utf-8==",returnString+"  carStyle=="+carStyle);
				// Saved so onResume restores the model after the app restarts.
				mEditor.putString(Constants.PREFERENCES_CAR_STYLE, carStyle).putString(Constants.PREFERENCES_CARNUMBER, carNumber).commit();
				showCarView(carStyle);
				checkUnitLock();
			}
		if(returnString.contains("+UNIT=")){
			// Only +UNIT=0 means kilometres; any other value is treated as miles.
			if(returnString.equals("+UNIT=0")){
				mUnit="KPH";
				mHandler.sendEmptyMessage(0);
			}else{
				mUnit="MPH";
				mHandler.sendEmptyMessage(1);
			}
			mEditor.putString(Constants.PREFERENCES_PREFERENCE_UNIT, mUnit).commit();
		}
		if(returnString.contains("+LOCK=")){
			if(returnString.equals("+LOCK=0")){
				l1Lock = false;
				// When unlocked, the button text shows the lock action, and the reverse when
				// locked.
				mLockBtn.setText(getText(R.string.vehicle_lock));
			}else{
				l1Lock = true;
				mLockBtn.setText(getText(R.string.vehicle_unlock));
			}
			mLockBtn.setSelected(l1Lock);
			boost_lock_btn.setSelected(l1Lock);
		}
		if(returnString.contains("HLGT=")){
			if(returnString.equals("HLGT=0"))
				headLightOn = false;
			else
				headLightOn = true;
			boost_headlight_btn.setSelected(headLightOn);
		}
		if(returnString.contains("+MODE=")){
			// Any mode reply other than 1 or 2 is treated as mode 3.
			if(returnString.equals("+MODE=1")){
				currentMode = "1";
				boost_mode_btn.setImageResource(R.mipmap.boost_mode_1);
			}else if(returnString.equals("+MODE=2")){
					currentMode = "2";
					boost_mode_btn.setImageResource(R.mipmap.boost_mode_2);
				}else{
					currentMode = "3";
					boost_mode_btn.setImageResource(R.mipmap.boost_mode_3);
				}
		}
	}
	
	//根据车辆显示界面
	private void showCarView(String style){
		// reid04 gets the standby and mode panel, reid07 and reid08 get the boost panel, and every
		// other style gets the start panel. Inside the start panel, models not named below keep
		// whatever lock and mode visibility they already had.
		if(style.equals("reid04")){
			rootView.findViewById(R.id.vehicle_avocplus_mode_ll).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.start_mode_ll).setVisibility(View.GONE);
			boost_mode_ll.setVisibility(View.GONE);
		}else if(style.equals("reid07")||style.equals("reid08")){
			rootView.findViewById(R.id.vehicle_avocplus_mode_ll).setVisibility(View.GONE);
			rootView.findViewById(R.id.start_mode_ll).setVisibility(View.GONE);
			boost_mode_ll.setVisibility(View.VISIBLE);
		}else{
			rootView.findViewById(R.id.vehicle_avocplus_mode_ll).setVisibility(View.GONE);
			rootView.findViewById(R.id.start_mode_ll).setVisibility(View.VISIBLE);
			boost_mode_ll.setVisibility(View.GONE);

			//无此功能的车辆隐藏上锁按钮和模式开关
			if(style.equals("reid01")){
				mLockBtn.setVisibility(View.GONE);
				mModeTv.setVisibility(View.VISIBLE);
			}else if(style.equals("reid02")||style.equals("reid11")){
				mLockBtn.setVisibility(View.VISIBLE);
				mModeTv.setVisibility(View.VISIBLE);
			}else if(style.equals("reid03")){
				mLockBtn.setVisibility(View.GONE);
				mModeTv.setVisibility(View.GONE);
			}
				
		}
	}
	private void setXuanZhuan() {
		operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.speed_xuanzhuan);

		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
	}
	
	/**
	 * 享骑说明dialog
	 */
	@SuppressLint("InflateParams")
	private void showEnjoyDialog(){
		// Full-screen dialog with no decor padding and a custom window animation; it closes on OK
		// or on a touch outside.
		final Dialog dialog = new Dialog(mContext, R.style.Theme_Light_Dialog);
		View mView = LayoutInflater.from(mContext).inflate(R.layout.dialog_enjoy, null);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.dialogStyle);
		window.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		dialog.setContentView(mView);

		mView.findViewById(R.id.enjoy_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setCanceledOnTouchOutside(true);// 点击空白处可取消
		dialog.show();
	}

}
