/*
 * Lets the user pick one of three modes (beginner, intermediate, advanced) and keeps that choice
 * in step with a Bluetooth device. A tap highlights the row through mHandler, stores the mode
 * number in shared preferences and sends three hex command strings through LFBluetootService, 100
 * ms apart. A broadcast receiver keeps a stored connection flag up to date and reads six-byte
 * frames from the device. When a frame reports a mode, it moves the highlight, unless a tap's
 * command sequence is still running. onResume restores the highlight from the stored flag and
 * mode.
 */
package com.velderix.reid.ui;

import android.app.Activity;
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
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velderix.reid.R;
import com.velderix.reid.bluetooth.LFBluetootService;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MyApplication;
import com.velderix.reid.utils.SystemUtility;

public class ModeSelectActivity extends Activity implements View.OnClickListener  {

    private static final String TAG = "ModeSelectActivity";
    private static final boolean D = true;

    private ImageView mButton_beginner, mButton_Inter,mButton_Advanced, mImage_back;
    private TextView mBeginnerTv, mInterTv, mAdvancedTv, mText_title;

    /**
     * Every write through this editor is followed by commit(), which writes synchronously, so
     * onResume and other screens read the latest mode and connection flag.
     */
    private SharedPreferences.Editor mEditor;
    private boolean isCurrent;
    private SharedPreferences preferences;
    private boolean isConnect;
    /**
     * Mode number 1 to 3 read from preferences; 4, the default, means no row is highlighted.
     */
    private int selectMode;
    /**
     * True from a mode tap until its last delayed command is sent; while set, mode reports from
     * the device leave the highlight on the tapped row.
     */
    private boolean isClick = false;
    /**
     * Spacing in milliseconds between the commands a tap sends: the second goes out at 100 ms and
     * the third at 200 ms.
     */
    private static final int SET_NOTIFICATION_TIME_INTERVAL = 100;
    /**
     * Runs the delayed sends; it is created in initView, which runs before initEvent wires the
     * click listeners.
     */
    private  Handler mTimerHandler;
    /**
     * Broadcasts are delivered on the main thread, so none reaches mReceiver before onCreate has
     * returned and initView has set mEditor and the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mode_select);
        SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(LFBluetootService.ACTION_GATT_CONNECTED);
        filter.addAction(LFBluetootService.ACTION_GATT_DISCONNECTED);
        filter.addAction(LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(LFBluetootService.ACTION_DATA_AVAILABLE);
        // Limited to broadcasts from this app; paired with unregisterReceiver in onDestroy.
        registerReceiver(mReceiver, filter,RECEIVER_NOT_EXPORTED);
        initView();
        initEvent();
    }

    private void initView() {
        mButton_beginner = (ImageView) findViewById(R.id.mode_begin);
        mButton_Inter = (ImageView) findViewById(R.id.mode_inter);
        mButton_Advanced = (ImageView) findViewById(R.id.mode_advanced);
        mBeginnerTv = (TextView) findViewById(R.id.tv_mode_begin);
        mInterTv = (TextView) findViewById(R.id.tv_mode_inter);
        mAdvancedTv = (TextView) findViewById(R.id.tv_mode_advanced);
        mImage_back = (ImageView) findViewById(R.id.top_back);
        mText_title = (TextView) findViewById(R.id.text_title);
        mTimerHandler = new Handler();
        preferences = MyApplication.preferences;
       mEditor = preferences.edit();
    }

    private void initEvent() {
        findViewById(R.id.ll_beginner).setOnClickListener(this);
        findViewById(R.id.ll_intemerdiate).setOnClickListener(this);
        findViewById(R.id.ll_advanced).setOnClickListener(this);
        mImage_back.setOnClickListener(this);
        mText_title.setText(getText(R.string.mode_title));
    }

    /**
     * Restores the highlight on every return to the screen. When the stored flag says connected,
     * the stored mode is posted (default 4); otherwise 4 clears all rows. Example: connected with
     * stored mode 2 posts 2 and highlights the intermediate icon and label.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isConnect = preferences.getBoolean(Constants.PREFERENCES_ISCONNECT, false);
        if (isConnect) {
            selectMode = preferences.getInt(Constants.PREFERENCES_SELECT_MODE, 4);
            mHandler.sendEmptyMessage(selectMode);
        } else {
            mHandler.sendEmptyMessage(4);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }



    /**
     * Applies a highlight by msg.what: 1, 2 or 3 select exactly one icon-and-label pair and
     * deselect the other two, 4 deselects all, and any other value leaves the views unchanged.
     * onResume, onClick and the receiver all go through here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    mButton_beginner.setSelected(true);
                    mButton_Inter.setSelected(false);
                    mButton_Advanced.setSelected(false);

                    mBeginnerTv.setSelected(true);
                    mInterTv.setSelected(false);
                    mAdvancedTv.setSelected(false);
                    break;
                case 2:
                    mButton_beginner.setSelected(false);
                    mButton_Inter.setSelected(true);
                    mButton_Advanced.setSelected(false);

                    mBeginnerTv.setSelected(false);
                    mInterTv.setSelected(true);
                    mAdvancedTv.setSelected(false);
                    break;
                case 3:
                    mButton_beginner.setSelected(false);
                    mButton_Inter.setSelected(false);
                    mButton_Advanced.setSelected(true);

                    mBeginnerTv.setSelected(false);
                    mInterTv.setSelected(false);
                    mAdvancedTv.setSelected(true);
                    break;
                case 4:
                    mButton_beginner.setSelected(false);
                    mButton_Inter.setSelected(false);
                    mButton_Advanced.setSelected(false);

                    mBeginnerTv.setSelected(false);
                    mInterTv.setSelected(false);
                    mAdvancedTv.setSelected(false);
                    break;
            }
        }
    };

    /**
     * Every mode tap follows the same order: raise isClick, highlight, store the mode, send the
     * first command at once, then queue the second at 100 ms and the third at 200 ms. The third
     * also clears isClick. The rows differ only in mode number and command strings.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_beginner:
                isClick = true;
                mHandler.sendEmptyMessage(1);
                // Stored before any command is sent, so the stored mode follows the tap whatever
                // happens to the sends.
                mEditor.putInt(Constants.PREFERENCES_SELECT_MODE, 1);
                mEditor.commit();

                LFBluetootService.getInstent().sendHexString("AA5F0109BB");
                mTimerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LFBluetootService.getInstent().sendHexString("AA6F0608BB");
                    }
                },SET_NOTIFICATION_TIME_INTERVAL);
                // Clearing isClick here reopens mode reports 200 ms after the tap. A second tap
                // inside that window queues its own sequence, and this runnable still clears the
                // flag at its own time.
                mTimerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LFBluetootService.getInstent().sendHexString("AA7F0307BB");
                        isClick = false;
                    }
                },SET_NOTIFICATION_TIME_INTERVAL*2);
                 break;
            case R.id.ll_intemerdiate:
                isClick = true;
                mHandler.sendEmptyMessage(2);
                mEditor.putInt(Constants.PREFERENCES_SELECT_MODE, 2);
                mEditor.commit();

                LFBluetootService.getInstent().sendHexString("AA5F0409BB");
                mTimerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LFBluetootService.getInstent().sendHexString("AA6F0A08BB");
                    }
                },SET_NOTIFICATION_TIME_INTERVAL);
                mTimerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LFBluetootService.getInstent().sendHexString("AA7F0607BB");
                        isClick = false;
                    }
                },SET_NOTIFICATION_TIME_INTERVAL*2);
                break;
            case R.id.ll_advanced:
                isClick = true;
                mHandler.sendEmptyMessage(3);
                mEditor.putInt(Constants.PREFERENCES_SELECT_MODE, 3);
                mEditor.commit();

                LFBluetootService.getInstent().sendHexString("AA5F0608BB");
                mTimerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LFBluetootService.getInstent().sendHexString("AA6F0F06BB");
                    }
                },SET_NOTIFICATION_TIME_INTERVAL);
                mTimerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LFBluetootService.getInstent().sendHexString("AA7F0A07BB");
                        isClick = false;
                    }
                },SET_NOTIFICATION_TIME_INTERVAL*2);
                break;
            case R.id.top_back:
                finish();
                break;

        }
    }

    /**
     * Bond changes and GATT connect are only logged. Disconnect and service discovery store false,
     * and only a data broadcast stores true, so the stored flag reads connected once data has
     * arrived.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                switch (bondState) {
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
                isConnect = false;
                mEditor.putBoolean(Constants.PREFERENCES_ISCONNECT, isConnect);
                mEditor.commit();
            } else if (LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                isConnect = false;
                mEditor.putBoolean(Constants.PREFERENCES_ISCONNECT, isConnect);
                mEditor.commit();
                Log.d(TAG, LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED);
            } else if (LFBluetootService.ACTION_DATA_AVAILABLE.equals(action)) {
                isConnect = true;
                mEditor.putBoolean(Constants.PREFERENCES_ISCONNECT, isConnect);
                mEditor.commit();
                Log.d(TAG, LFBluetootService.ACTION_DATA_AVAILABLE);
                Log.d(TAG, LFBluetootService.ACTION_DATA_AVAILABLE);
                Log.d("LFBluetootService.DATA=", LFBluetootService.ACTION_DATA_AVAILABLE);
                // Only frames of exactly six bytes that start with 0xAA and end with 0xBB are
                // parsed; others are dropped after the flag has been stored.
                byte[] rawValue = intent.getByteArrayExtra(LFBluetootService.EXTRA_DATA);
                Log.d("LFBluetooth_rawValue=", String.valueOf(rawValue));
                if (rawValue.length == 6) {
                    if ((rawValue[0] & 0xff) == 0xAA && (rawValue[5] & 0xff) == 0xBB) {
                        isConnect = true;
                        // Byte 1 is the status; bytes 2 and 3 form a big-endian value, e.g. 0x01,
                        // 0x2C gives 1*256 + 44 = 300, which is only logged.
                        int status = (rawValue[1] & 0xff);
                        int value = (rawValue[2] & 0xFF);
                        value = (value << 8) + (rawValue[3] & 0xFF);
                        Log.d("value=", String.valueOf(value));
                        // Zero-padding to two digits lets substring(1, 2) always take the low
                        // digit: 0x05 gives "5", padded to "05".
                        String resultValueATemp = Integer.toHexString(rawValue[2] & 0xFF);
                        if (resultValueATemp.length() < 2)
                            resultValueATemp = "0" + resultValueATemp;
                        Log.d("resultValueAi==", resultValueATemp);
                        String resultValueBTemp = Integer.toHexString(rawValue[3] & 0xFF);
                        if (resultValueBTemp.length() < 2)
                            resultValueBTemp = "0" + resultValueBTemp;
                        Log.d("resultValueBi==", resultValueBTemp);

                        // Only status 0xF6 is acted on; the mode is the low hex digit of byte 2,
                        // and the digits of byte 3 are parsed but only logged.
                        if (status == 0xF6) {     //mode
                            String sub1 = resultValueATemp.substring(1, 2);
                            String sub2 = resultValueBTemp.substring(0, 1);
                            String sub3 = resultValueBTemp.substring(1, 2);
                            int mode_value = Integer.parseInt(sub1, 16);
                            int ib = Integer.parseInt(sub2, 16);
                            int ic = Integer.parseInt(sub3, 16);
                            Log.i("mode_value==", "  ib==" + mode_value + "  ic==" + ib + "  id==" + ic);
                            if (!isClick) {
                                // Bands map the device value to rows: 0 to 2 gives 1, 3 and 4 give
                                // 2, 5 and 6 give 3, and above 6 nothing changes. Example: byte 2
                                // = 0x03 gives 3, highlighting intermediate and storing 2.
                                if (mode_value <= 2) {
                                    mHandler.sendEmptyMessage(1);
                                    mEditor.putInt(Constants.PREFERENCES_SELECT_MODE, 1);
                                    mEditor.commit();
                                } else if (mode_value <= 4) {
                                    mHandler.sendEmptyMessage(2);
                                    mEditor.putInt(Constants.PREFERENCES_SELECT_MODE, 2);
                                    mEditor.commit();
                                } else if (mode_value <= 6) {
                                    mHandler.sendEmptyMessage(3);
                                    mEditor.putInt(Constants.PREFERENCES_SELECT_MODE, 3);
                                    mEditor.commit();
                                }
                            }
                        }
                    }
                }
            }
        }
    };
}
