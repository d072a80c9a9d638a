/*
 * Runs a timed self-check screen against a Bluetooth device and shows per-item OK or fault results
 * decoded from incoming packets. onResume and onPause send fixed hex commands through
 * LFBluetootService. The start button sends the onPause command and starts a Timer whose ticks go
 * through mHandler on the main thread to drive a 0–100 progress circle; the onResume command is
 * sent again when the count reaches 100. Meanwhile mReceiver takes GATT broadcasts, writes a
 * connection flag to the shared preferences and decodes data packets in one of two formats chosen
 * by the stored car style. The receiver is registered in onCreate, and in onDestroy it is
 * unregistered after the timer is stopped.
 */
package com.velderix.reid.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.velderix.reid.R;
import com.velderix.reid.bluetooth.LFBluetootService;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MyApplication;
import com.velderix.reid.utils.SystemUtility;
import com.velderix.reid.utils.YiHuoUtil;
import com.velderix.reid.view.SelfCheckCircleView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("InlinedApi") public class CheckInfoActivity extends Activity implements View.OnClickListener {
    private TextView mText1;
    private TextView mText2;
    private TextView mText3;
    private TextView mText4;
    private TextView mText5;
    private TextView mText6;
    private TextView mText7;
    private TextView mText8;
    private TextView mText9;
    private TextView mText10;
    private TextView mText11;
    private TextView mText01;
    private TextView mText02;
    private TextView mText03;
    private TextView mText04;
    /**
     * Eleven result rows for the non-"reid03" format, in the order that accumulated packet entries
     * map onto them.
     */
    private List<TextView> resultList;
    /**
     * Four result rows for the "reid03" format, filled from the high four bits of byte 3 of one
     * packet.
     */
    private List<TextView> resultList01;
    private String hexValue = "";
    private String carStyle;
    /**
     * Comma-separated text built from packet data. For the non-"reid03" format it keeps growing
     * across packets until enough entries are present, so it is state shared between calls of
     * onReceive.
     */
    private String resultBits="";
    /**
     * True while a 100-tick run is in progress; the start button then only shows the "checking" toast.
     */
    private boolean isChecking = false;
    /**
     * Ticks counted by mHandler; each tick is one percent of progress.
     */
    private int current_time = 0;
    private boolean isConnect;
    private SharedPreferences preferences;
    private SharedPreferences.Editor mEditor;
    @ViewInject(R.id.self_check_circleView)
    SelfCheckCircleView selfCheckCircleView;
    @ViewInject(R.id.check_progress_rate)
    TextView progressRate;
    private Timer challengeTime;
    private TimerTask challengeTimeTask;

    private int currentByte;
    private static final String TAG = "CheckInfoActivity";
    private static final boolean D = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_info);
        SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color); // 设置status  bar颜色

        ViewUtils.inject(this);
        //蓝牙监听器
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(LFBluetootService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(LFBluetootService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(LFBluetootService.ACTION_DATA_AVAILABLE);
        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // activity and not only while it is in the foreground; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out.
        registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        initView();
        initEvent();
    }

    private void initView() {
        TextView mTitle = (TextView) findViewById(R.id.text_title);
        mTitle.setText(getText(R.string.check_info_title));
        preferences = MyApplication.preferences;
        mEditor = preferences.edit();
        // The car style picks both the visible layout and the packet format parsed in mReceiver;
        // with no stored value it falls back to "reid03".
        carStyle = preferences.getString(Constants.PREFERENCES_CAR_STYLE, "reid03");

        if (carStyle.equals("reid03")) {
            findViewById(R.id.self_check_sanlun).setVisibility(View.VISIBLE);
            findViewById(R.id.self_check_others).setVisibility(View.GONE);
        } else {
            findViewById(R.id.self_check_sanlun).setVisibility(View.GONE);
            findViewById(R.id.self_check_others).setVisibility(View.VISIBLE);
        }

        mText1 = (TextView) findViewById(R.id.check_info_item01);
        mText2 = (TextView) findViewById(R.id.check_info_item02);
        mText3 = (TextView) findViewById(R.id.check_info_item03);
        mText4 = (TextView) findViewById(R.id.check_info_item04);
        mText5 = (TextView) findViewById(R.id.check_info_item05);
        mText6 = (TextView) findViewById(R.id.check_info_item06);
        mText7 = (TextView) findViewById(R.id.check_info_item07);
        mText8 = (TextView) findViewById(R.id.check_info_item08);
        mText9 = (TextView) findViewById(R.id.check_info_item09);
        mText10 = (TextView) findViewById(R.id.check_info_item10);
        mText11 = (TextView) findViewById(R.id.check_info_item11);
        mText01 = (TextView) findViewById(R.id.self_check01);
        mText02 = (TextView) findViewById(R.id.self_check02);
        mText03 = (TextView) findViewById(R.id.self_check03);
        mText04 = (TextView) findViewById(R.id.self_check04);
    }

    private void initEvent() {
        findViewById(R.id.top_back).setOnClickListener(this);
        findViewById(R.id.check_info_start).setOnClickListener(this);

        resultList = new ArrayList<>();
        resultList.add(mText1);
        resultList.add(mText2);
        resultList.add(mText3);
        resultList.add(mText4);
        resultList.add(mText5);
        resultList.add(mText6);
        resultList.add(mText7);
        resultList.add(mText8);
        resultList.add(mText9);
        resultList.add(mText10);
        resultList.add(mText11);
        resultList01 = new ArrayList<>();
        resultList01.add(mText01);
        resultList01.add(mText02);
        resultList01.add(mText03);
        resultList01.add(mText04);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 开始自检
        if (null != LFBluetootService.getInstent()) {
            // getInstent can return null here, in which case no command is sent.
            LFBluetootService.getInstent().sendHexString("AA8F010ABB");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 退出自检界面发送返回指令
        if (null != LFBluetootService.getInstent()) {
            LFBluetootService.getInstent().sendHexString("AA8F000BBB");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is cancelled here so no further ticks are posted to mHandler after the
        // activity ends.
        stopTime();
        unregisterReceiver(mReceiver);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.check_info_start:
                // While a run is active, a second tap does not start another timer, which would
                // double the tick rate.
                if (!isChecking) {
                    isChecking = true;
                    if (null != LFBluetootService.getInstent()) {
                        // Sends the same command as onPause before the progress run begins.
                        LFBluetootService.getInstent().sendHexString("AA8F000BBB");
                    }
                    startTime();
                } else {
                    Toast.makeText(CheckInfoActivity.this, getText(R.string.check_info_checking).toString(), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.top_back:
                finish();
                break;
        }
    }

    private void startTime() {
        challengeTime = new Timer();
        challengeTimeTask = new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(0);
            }
        };
        // The first tick fires at once and then every 50 ms, so the 100 ticks to completion take
        // about five seconds.
        challengeTime.schedule(challengeTimeTask, 0, 50);
    }

    private void stopTime() {
        // Both are cancelled because startTime builds a fresh pair for each run. A cancelled Timer
        // ends its thread and cannot be scheduled again, which is why the next start creates a new
        // one.
        if (null != challengeTime) {
            challengeTime.cancel();
        }
        if (null != challengeTimeTask) {
            challengeTimeTask.cancel();
        }
    }

    /**
     * Created on the main thread, so messages sent from the Timer thread are handled there and
     * handleMessage can update the views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    current_time += 1;
                    Log.i("current_time==", String.valueOf(current_time));
                    progressRate.setText(String.valueOf(current_time) + "%");
                    selfCheckCircleView.setProgress(current_time);
                    // At 100 the command that onResume sends is sent again, the timer stops, and
                    // the counter and flag reset so the start button can begin a new run.
                    if (current_time >= 100) {
                        if (null != LFBluetootService.getInstent()) {
                            LFBluetootService.getInstent().sendHexString("AA8F010ABB");
                        }
                        stopTime();
                        current_time = 0;
                        isChecking = false;
                    }
                    break;
            }
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // A missing bond-state extra reads as -1, which matches no case and logs nothing.
                switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)) {
                    case BluetoothDevice.BOND_BONDED:
                        Log.e(TAG, "BluetoothDevice bonded");
                        break;
                    case BluetoothDevice.BOND_NONE:
                        Log.e(TAG, "BluetoothDevice not bonded");
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        Log.e(TAG, "BluetoothDevice bonding");
                        break;

                }
            } else if (LFBluetootService.ACTION_GATT_CONNECTED.equals(action)) {//连接成功
                if (D)
                    Log.d(TAG, LFBluetootService.ACTION_GATT_CONNECTED);
            } else if (LFBluetootService.ACTION_GATT_DISCONNECTED
                    .equals(action)) {// 断开
                if (D)
                    Log.d(TAG, LFBluetootService.ACTION_GATT_DISCONNECTED);
                // The flag is written with commit on disconnect, on service discovery and on data
                // arrival; only a data packet writes true.
                isConnect = false;
                mEditor.putBoolean(Constants.PREFERENCES_ISCONNECT, isConnect);
                mEditor.commit();

            } else if (LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED
                    .equals(action)) {// 获取属性
                isConnect = false;
                mEditor.putBoolean(Constants.PREFERENCES_ISCONNECT, isConnect);
                mEditor.commit();
                if (D)
                    Log.d(TAG,
                            LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED);

            } else if (LFBluetootService.ACTION_DATA_AVAILABLE.equals(action)) {
                // 接收到数据，普通数据模式，   对方发送的字符
                isConnect = true;
                mEditor.putBoolean(Constants.PREFERENCES_ISCONNECT, isConnect);
                mEditor.commit();
                if (D)
                    Log.d(TAG, LFBluetootService.ACTION_DATA_AVAILABLE);
                if (D)
                    Log.d(TAG, LFBluetootService.ACTION_DATA_AVAILABLE);
                byte[] rawData;
                Log.d("LFBluetootService.DATA=", LFBluetootService.ACTION_DATA_AVAILABLE);
                rawData = intent.getByteArrayExtra(LFBluetootService.EXTRA_DATA);

                Log.d("LFBluetooth_rawValue=", String.valueOf(rawData));
                //判断仪表类型
                if (carStyle.equals("reid03")) {
                    // A "reid03" packet is accepted only if it is ten bytes long, starts with
                    // 0xAA, ends with 0xBB, and byte 8 equals the XOR that YiHuoUtil computes over
                    // the packet; any other packet is dropped without a message.
                    if (rawData.length == 10 && (0xFF & rawData[0]) == 0xAA && (0xFF & rawData[9]) == 0xBB &&
                            ((0xFF & YiHuoUtil.getXor(rawData)) == (0xFF & rawData[8]))) {
                        int commandByte = 0xFF & rawData[1];//判断指令
                        // Byte 3 holds the bits shown in the four rows; it is padded here to two
                        // hex digits.
                        String bbCommand = Integer.toHexString(0xFF & rawData[3]);
                        if (bbCommand.length() < 2) {
                            bbCommand = "0" + bbCommand;
                        }
                        if (commandByte == 0xA3) {
                            // The hex text is parsed to an int, written in binary, read back as a
                            // decimal number and padded to eight digits, which gives an
                            // eight-character bit string. For byte 0x5A this is "01011010", and
                            // its first four characters "0101" mark rows one and three OK in white
                            // and rows two and four as faults in red.
                            String str = String.format("%08d", Integer.parseInt(Integer.toBinaryString(Integer.parseInt(bbCommand, 16))));

                            String substr = str.substring(0, 4);
                            for (int i = 0 ; i<substr.length(); i++){
                                char c = substr.charAt(i);
                                resultBits += c + ",";
                            }
                            Log.i("rawValue_bb=", bbCommand + "--b--" + resultBits + "--str--" + str + "----" + substr);

                            String[] fourResult = resultBits.split(",");
                            for (int i = 0; i < 4; i++) {
                                if (fourResult[i].endsWith("0")) {
                                    resultList01.get(i).setTextColor(Color.WHITE);
                                    resultList01.get(i).setText(getText(R.string.check_info_ok));
                                } else if (fourResult[i].endsWith("1")) {
                                    resultList01.get(i).setTextColor(Color.RED);
                                    resultList01.get(i).setText(getText(R.string.check_info_fault));
                                }
                            }
                            // Cleared after each accepted packet so the next one starts at index
                            // 0.
                            resultBits = "";
                        }
                    }
                } else {
                    // Packets longer than six bytes add every byte after the first. The hex is not
                    // padded, so 0x00 gives "0" (OK), 0x01 gives "1" (fault), and a value such as
                    // 0x0A gives "a", which matches neither case and leaves that row unchanged.
                    if (rawData.length > 6) {
                        for (int i = 1; i < rawData.length; i++) {
                            currentByte = 0xFF & rawData[i];
                            hexValue = Integer.toHexString(currentByte);
                            resultBits += hexValue + ",";

                            Log.d(TAG, "a-------------" + resultBits);
                        }
                        // resultBits is cleared once the rows are shown, so the next check
                        // starts with its own first packet at indexes 0–10.
                        String[] arrays = resultBits.split(",");
                        // The trailing comma yields no empty entry, so this needs at least 21
                        // accumulated bytes. Two 11-byte packets give 20 entries and the code
                        // waits for a third; only the first eleven entries are shown.
                        if (arrays.length > 20) {
                            for (int i = 0; i < 11; i++) {
                                if (arrays[i].endsWith("0")) {
                                    resultList.get(i).setTextColor(Color.WHITE);
                                    resultList.get(i).setText(getText(R.string.check_info_ok));
                                } else if (arrays[i].endsWith("1")) {
                                    resultList.get(i).setTextColor(Color.RED);
                                    resultList.get(i).setText(getText(R.string.check_info_fault));
                                }
                            }
                            resultBits = "";
                        }
                    }
                }
            }
        }
    };
}
