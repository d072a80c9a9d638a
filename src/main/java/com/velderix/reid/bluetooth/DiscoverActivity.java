/*
 * Lists nearby Bluetooth LE devices, scans for them, connects to the one the user taps, and walks
 * the connection through a password prompt. onCreate asks for location permission, then initView
 * finds the views, checks for BLE support and registers a receiver for the connection service's
 * broadcasts, and initEvent wires the clicks and calls init, which sets up the list and restarts
 * scanning. The device list adapter and the connection logic both come from the shared
 * LFBluetootService singleton. The receiver reacts to connect, disconnect, data and password
 * broadcasts by updating the list, prompting for a code, showing a dialog or closing the screen.
 */
package com.velderix.reid.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velderix.reid.R;
import com.velderix.reid.utils.MyApplication;
import com.velderix.reid.utils.SystemUtility;

import java.io.UnsupportedEncodingException;

public class DiscoverActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener{

	private final static String TAG = "DiscoverActivity";

	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	public static String EXTRA_DEVICE_NAME = "device_name";
	/**
	 * A constant true, so every `if (D)` log call below runs.
	 */
	private static final boolean D = true;

	private ListView mListview;
	private BluetoothAdapter bluetoothAdapter;
	private BleDevicesAdapter adapter;
	/**
	 * Shared singleton from LFBluetootService.getInstent(); the activity uses it but does not
	 * create it.
	 */
	private LFBluetootService bleService = null;
	private boolean isConnectSelf = true;
	private TextView mTextview_scan;// 扫描按钮
	private ImageView mImage_back;// 返回按钮 

	private TextView mTextview_title;
	private ImageView mImage_jiazai;
	private Animation operatingAnim;

	private int devicesSize;

	private SharedPreferences preferences;

	private EditText passwordText;
	/**
	 * Set true again on every onResume; the CODE_OK branch clears it before showing the music
	 * dialog, so the dialog appears at most once per resume.
	 */
	private boolean isShow;
	/**
	 * Set true on resume and cleared by the first ACTION_DATA_AVAILABLE broadcast after it.
	 */
	private boolean isSendCarStyle; //发车型标志，设为true，进discover就发
	
	/**
	 * Chooses what CODE_OK does: for toml01, toml03, toml04 and toml05 the screen finishes, for
	 * any other value the music settings dialog is shown.
	 */
	private String carStyle = "toml01";
	private String languageCode;
	/**
	 * Panel shown by connectingGo and hidden by its 5 s timer, by disconnect, by CODE_OK and by
	 * the scan button.
	 */
	private LinearLayout discover_connecting;
	private String firstConnect;
	
	/**
	 * Request code passed with the enable-Bluetooth system intent in init.
	 */
	private static final int REQUEST_ENABLE_BT = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.activity_discover);
		SystemUtility.setWindowStatusBarColor(DiscoverActivity.this,R.color.top_bg_color);
		MyApplication.addActivity(this);

		Log.i("onRequesultSDK_INT","onRequestPermissionsResult");
		// Only the coarse permission is checked, but both location permissions are requested under
		// code 18. The request is asynchronous, so setup below goes on without waiting for the
		// answer.
		if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
				PackageManager.PERMISSION_GRANTED ) {
			requestPermissions(new String[]{
							android.Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION},
					18);
		}
		// initView must run before initEvent. initEvent uses the views and the Bluetooth adapter
		// that initView sets; without an adapter initView has finished the screen.
		initView();
		if (bluetoothAdapter == null)
			return;

		initEvent();
	}

	private void getPermission() {
		int psCheckD0 = PackageManager.PERMISSION_GRANTED;
		int psCheckD1 = PackageManager.PERMISSION_DENIED;
		int psCheckD2 = PackageManager.PERMISSION_DENIED;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
			//先判断有没有权限
			psCheckD0 = checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
			Log.w("psCheckD0==",psCheckD0+"");
		}
		psCheckD1 = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
		Log.w("psCheckD1==",(psCheckD0+psCheckD1)+"");
		psCheckD2 = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
		Log.w("psCheckD2==",(psCheckD0+psCheckD1+psCheckD2)+"");

		if(psCheckD0 == PackageManager.PERMISSION_DENIED||psCheckD1 ==
				PackageManager.PERMISSION_DENIED||psCheckD2 ==
						PackageManager.PERMISSION_DENIED){//没有权限，申请权限
			Log.w("psCheckD3==",(psCheckD0+psCheckD1+psCheckD2)+"");
			requestPermissions(new String[]{
							android.Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION},
					123);
		}

	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 18: {
				// A cancelled request delivers empty arrays.
				int result = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;
				break;
			}
		}
	}
	private void initEvent() {
		// Created on the main thread; connectingGo posts its delayed hide to it, so it must exist
		// before any list item is tapped.
		mTimerHandle = new Handler();
		languageCode = SystemUtility.getLocaleLanguage(this);
		mImage_back.setOnClickListener(this);
		mTextview_scan.setOnClickListener(this);
		// 设置标题
		mTextview_title
				.setText(R.string.search_bluetooth_title);
		// 搜索到的蓝牙列表
		mListview.setOnItemClickListener(DiscoverActivity.this);
		init();
		setXuanZhuan();

		// Matches the scan that init has just started, so the button reads as scanning and the
		// loading image animates.
		mTextview_scan.setText(R.string.label_common_scanning);
		mImage_jiazai.setVisibility(View.VISIBLE);
		if (operatingAnim != null) {
			mImage_jiazai.startAnimation(operatingAnim);
		}
	}

	//扫描动画加载
	private void setXuanZhuan() {
		operatingAnim = AnimationUtils.loadAnimation(this,R.anim.bluetooth_jiazai);
		// A linear interpolator keeps the speed constant, so the animation does not slow down at
		// the ends of each repeat.
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
	}

	// 初始化View
	private void initView() {
		
		mTextview_scan = (TextView) findViewById(R.id.top_action_tv);
		mImage_back = (ImageView) findViewById(R.id.top_action_back);
		mListview = (ListView) findViewById(R.id.listView);
		mTextview_title = (TextView) findViewById(R.id.top_action_title);
		mImage_jiazai = (ImageView) findViewById(R.id.top_action_jiazai);
		discover_connecting = (LinearLayout) findViewById(R.id.discover_connecting);
		preferences = MyApplication.preferences;

		// 初始化蓝牙
		// 判断设备是否支持BLE
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {

			finish();
			return;
		}
		// 使用 BluetoothManager 获取一个参考蓝牙适配器。
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		// 设备不支持蓝牙就结束App
		if (bluetoothAdapter == null) {

			finish();
			return;
		}
		

		bleService = LFBluetootService.getInstent();
		
		// Placeholder only; requestPassword builds a new EditText for each prompt.
		passwordText = new EditText(this);

		

		// The receiver handles six of these actions; the others, such as bond-state changes and
		// ACTION_START_SCAN, fall through its if-chain unhandled.
		IntentFilter filter = new IntentFilter();
		filter.addAction(android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED);

		filter.addAction(LFBluetootService.ACTION_GATT_CONNECTED);
		filter.addAction(LFBluetootService.ACTION_GATT_DISCONNECTED);
		filter.addAction(LFBluetootService.ACTION_START_SCAN);
		filter.addAction(LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED);
		filter.addAction(LFBluetootService.ACTION_BLE_REQUEST_PASSWORD);
		filter.addAction(LFBluetootService.ACTION_DATA_AVAILABLE);
		filter.addAction(LFBluetootService.ACTION_BLE_REQUEST_PASSWORD_AGAIN);
		filter.addAction(LFBluetootService.ACTION_BLE_CODE_OK);

		
		// With RECEIVER_NOT_EXPORTED, broadcasts from other apps are not delivered, so the
		// service's broadcasts must come from inside this app.
		registerReceiver(mReceiver, filter,Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (D)
			Log.d(TAG, "onCreateOptionsMenu");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (D)
			Log.d(TAG, "onOptionsItemSelected");
		item.getItemId();

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (D)
			Log.d(TAG, "onResume");

		// Re-arms both one-shot flags each time the screen comes back to the front.
		isSendCarStyle = true;
		isShow = true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		if (D)
			Log.d(TAG, "onActivityResult");

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		if (D)
			Log.d(TAG, "onPause");
		super.onPause();
	
	}

	private void init() {
		if (D)
			Log.d(TAG, "init");

		// Ensures Bluetooth is enabled on the device. If Bluetooth is not
		// currently enabled,
		// fire an intent to display a dialog asking the user to grant
		// permission to enable it.
		if (!bluetoothAdapter.isEnabled()) {
			final Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
		invalidateOptionsMenu();

		bleService = bleService == null ? LFBluetootService.getInstent()
				: bleService;
		// The list adapter is owned by the service and fetched only once per activity. It is given
		// this activity as its context and passed the devices currently connected over GATT before
		// the ListView is bound to it.
		if (adapter == null) {
			adapter = bleService.getBleDevicesAdapter();
			adapter.setContext(DiscoverActivity.this);
			adapter.clearButDevices(bleService.bluetoothManager
					.getConnectedDevices(BluetoothProfile.GATT));
			mListview.setAdapter(adapter);
		}

		
		// Stops any running scan and waits 600 ms on the calling thread, which is the UI thread
		// here, before starting a fresh scan. If the sleep is interrupted, startScan is skipped.
		bleService.stopScan();
		try{
			Thread.sleep(600);
			bleService.startScan();
		}catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	private Handler mTimerHandle;
	// Notifies of events
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Dispatches on the broadcast action; each action is handled by at most one branch.
			final String action = intent.getAction();
			Log.i(TAG,"action=action="+action);
			if (LFBluetootService.ACTION_GATT_CONNECTED.equals(action)) {
				Log.d(TAG, LFBluetootService.ACTION_GATT_CONNECTED);
			}

			else if (LFBluetootService.ACTION_BLE_CODE_OK.equals(action)) {
				Log.i(TAG,"isConnectSelf=ACTION_BLE_CODE_OK");
				adapter.notifyDataSetChanged();
				if (carStyle.equals("toml01") || carStyle.equals("toml03") || carStyle.equals("toml04") || carStyle.equals("toml05")) {
					finish();
				} else {
					
					if(isShow){
						isShow = false;
						showBleMusicSet();
					}
				}
				discover_connecting.setVisibility(View.INVISIBLE);
			} else if (LFBluetootService.ACTION_GATT_DISCONNECTED
					.equals(action)) {
				Log.d(TAG, LFBluetootService.ACTION_GATT_DISCONNECTED);
				
				// Clearing the adapter's current address means no row is treated as connected any
				// more.
				adapter.currentDeviceAddress = null;
				
				discover_connecting.setVisibility(View.INVISIBLE);
			}
			else if (LFBluetootService.ACTION_DATA_AVAILABLE
					.equals(action)) {
				final byte[] responseData = intent
						.getByteArrayExtra(LFBluetootService.EXTRA_DATA);
				
				// Marks that the first data packet since onResume has arrived; the packet bytes
				// are read but not otherwise used here.
				if (isSendCarStyle) {
					isSendCarStyle = false;
				}
			}else if (LFBluetootService.ACTION_BLE_REQUEST_PASSWORD
					.equals(action)) {
				Log.e(TAG,"requestPassword");
				requestPassword(true);
			}else if (LFBluetootService.ACTION_BLE_REQUEST_PASSWORD_AGAIN.equals(action)) {
				Log.e(TAG,"requestPassword");
				// A rejected code shows the error as a toast, then reopens the prompt; passing
				// true keeps the prompt title as the password-length text.
				Toast.makeText(DiscoverActivity.this, getString(R.string.bluetooth_alert_connect_error1_message), Toast.LENGTH_SHORT).show();

				requestPassword(true);
			}
		}
	};

	private void showBleMusicSet() {
		final Dialog dialog = new Dialog(DiscoverActivity.this,R.style.dialog_warn);
		View ble_music_set = LayoutInflater.from(this).inflate(R.layout.dialog_ble_music, null);
		dialog.setContentView(ble_music_set);
		// An exact "zh" language code picks the Chinese image; any other language gets the English
		// one.
		if(languageCode.equals("zh")) {
			((ImageView)dialog.findViewById(R.id.ble_music_set_iv)).setImageResource(R.mipmap.ble_music_set_ch);
		}else {
			((ImageView)dialog.findViewById(R.id.ble_music_set_iv)).setImageResource(R.mipmap.ble_music_set_en);
		}
		dialog.findViewById(R.id.ble_music_set_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent();
				in.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
				// NEW_TASK opens the system Bluetooth settings in its own task, and this screen
				// finishes right after.
				in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try{
					startActivity(in);
				}catch(ActivityNotFoundException e){
					e.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
				}
				
				finish();
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.ble_music_set_close).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				dialog.dismiss();
			}
		});
		// Only outside touches are blocked; the back key can still cancel the dialog without
		// finishing the activity.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * 检查车型
	 * @param deviceName
	 */
	private void checkCarStyle(String deviceName) {
		try {
            deviceName = new String(deviceName.getBytes("gbk"), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
			deviceName = new String(deviceName.getBytes("utf-8"), "gbk");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
		if(deviceName.equals("imoogoo-toml01")){
			carStyle = "toml01";
		}else if(deviceName.equals("imoogoo-toml02")){
			carStyle = "toml02";
		}else if(deviceName.equals("imoogoo-toml03") || deviceName.equals("imoogoo-toml11")){
			carStyle = "toml03";
		}else if(deviceName.equals("imoogoo-toml04") || deviceName.equals("imoogoo-toml05") || deviceName.equals("imoogoo-toml06") ||
				deviceName.equals("imoogoo-toml07") || deviceName.equals("imoogoo-toml08")){
			carStyle = "toml04";
		}else if(deviceName.equals("tomoloo2111")){
			carStyle = "tomoloo2111";
		}
	}

	/**
	 * Shows a password dialog. The first argument only chooses the title: true gives the length
	 * hint, false gives the error text.
	 */
	public void requestPassword(boolean first) {
		final Resources resources = getResources();
		final int message;

		if (first) {
			message = R.string.bluetooth_alert_connect_password_size;
		} else {
			message = R.string.bluetooth_alert_connect_error1_message;
		}

		// A new EditText is built on every call because a view that already has a parent, from an
		// earlier dialog, cannot be added to another one.
		passwordText = new EditText(this);
		passwordText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)}); //限制6个字符
		TransformationMethod method = PasswordTransformationMethod.getInstance();
		passwordText.setTransformationMethod(method);

		new AlertDialog.Builder(this)
				.setTitle(resources.getText(message))
				.setView(passwordText)
				.setPositiveButton(resources.getText(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									final DialogInterface aDialog,
									final int aWhichButton) {

								final String code = passwordText
										.getText().toString();

								// AlertDialog buttons close the dialog either way, so an empty
								// entry only shows a toast and does not reopen the prompt; the
								// appended code is empty here.
								if (TextUtils.isEmpty(code)) {

									Toast.makeText(getApplicationContext(),
											getText(R.string.validation_error_password_empty)
																		+ code, Toast.LENGTH_LONG)
											.show();

								} else {
									// Stores the code on the service and sends it as text, for
									// example "123456" goes out as "CODE=123456". The answer comes
									// back as ACTION_BLE_CODE_OK or
									// ACTION_BLE_REQUEST_PASSWORD_AGAIN.
									LFBluetootService.getInstent().password = code;

									LFBluetootService.getInstent().sendString("CODE="+code);
								}
							}
						}
				)
				.setNegativeButton(resources.getText(R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									final DialogInterface aDialog,
									final int aWhichButton) {
								// Cancelling the prompt drops the link to the device that asked
								// for the code.
								bleService.disconnect(bleService.getConnectedAddress());
							}
						}

				)
				.show();

	}

	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// initView registers the receiver only once it has the adapter.
		if (bluetoothAdapter != null)
			unregisterReceiver(mReceiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// A row can hold no device; such a row is removed and the list redrawn rather than
		// connected.
		final BluetoothDevice device = adapter.getDevice(position);

		if (device == null) {

			if (D)
				Log.d(TAG, "select no device");

			adapter.removeDevice(position);
			adapter.notifyDataSetChanged();
		} else {
			if (D)
				Log.d(TAG, "sendDselect " + device.getAddress()
						+ device.getName());
			// A device other than the connected one gets the connecting panel; tapping the already
			// connected device calls connect again without showing the panel.
			if (!device.getAddress().equals(bleService.getConnectedAddress())) {

				bleService.connect(device.getAddress());
				isConnectSelf = false;
				if (D)
					Log.d(TAG, "selecting " + device.getAddress()
							+ device.getName());
				connectingGo();
			} else {

				bleService.connect(device.getAddress());
				Log.e(TAG,
						"select a connected device " + device.getAddress()
								+ device.getName());
			}
		}

	}

	/**
	 * Shows the connecting panel for at most 5 s. Each tap posts its own timer, so after several
	 * quick taps the earliest timer hides the panel.
	 */
	private void connectingGo() {
		discover_connecting.setVisibility(View.VISIBLE);

		// 5秒后隐藏连接中提示
		mTimerHandle.postDelayed(new Runnable() {
			@Override
			public void run() {
				discover_connecting.setVisibility(View.INVISIBLE);
			}
		}, 5000);

	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {

			case R.id.top_action_back:// 返回
				finish();
				break;
			case R.id.top_action_tv: // 扫描按钮
				Log.i(TAG, "bleService.isScanning()+" + bleService.isScanning());
				// The button toggles: while a scan runs it stops the scan and the animation,
				// otherwise it starts a scan, but only if Bluetooth is on.
				if (bleService.isScanning()) {// 如果正在扫描，取消扫描，按钮文字变为开始扫描
					bleService.stopScan();
					mTextview_scan.setText(R.string.label_common_scan);
					mImage_jiazai.clearAnimation();
					mImage_jiazai.setVisibility(View.GONE);
				} else {// 开始扫描
					if (bluetoothAdapter.isEnabled()) {
						bleService.startScan();
						mTextview_scan.setText(R.string.label_common_scanning);
						mImage_jiazai.setVisibility(View.VISIBLE);
						if (operatingAnim != null) {
							mImage_jiazai.startAnimation(operatingAnim);
						}
						
					}else{
						Toast.makeText(DiscoverActivity.this, getText(R.string.label_warning_turn_on_bluetooth), Toast.LENGTH_SHORT).show();
					}
					
				}

				// Runs for both the start and the stop path, so any pending connecting panel is
				// hidden whenever the scan button is pressed.
				discover_connecting.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
		}
	}

}
