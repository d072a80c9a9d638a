/*
 * Runs the vehicle self-check screen, which shows five check rows, or seven for the reid07 and
 * reid08 car styles, and fills them from status frames that LFBluetootService broadcasts. Pressing
 * start sends one command string and starts a Timer whose ticks are posted to mHandler. mHandler
 * advances the circular progress view by one percent per tick and sends a second command string
 * when the count reaches 100. mReceiver runs separately from the timer: it validates each data
 * frame and colours each row white for ok or red for fault. initView must run before initEvent,
 * because initEvent reads the carStyle that initView loads.
 */
package com.velderix.reid.ui;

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
import com.velderix.reid.utils.YiHuoUtil;
import com.velderix.reid.view.SelfCheckCircleView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 小车自检界面
 */
public class CheckInfoLiangLunActivity extends Activity implements View.OnClickListener {

    private final static String TAG = "CheckInfoLiangLunActivity";
    /**
     * Final true constant that gates the debug logs; the frame parsing in mReceiver is nested
     * under it too, so that parsing always runs.
     */
    private final static boolean D = true;

    @ViewInject(R.id.self_check_circleView)
    SelfCheckCircleView selfCheckCircleView;
    @ViewInject(R.id.check_progress_rate)
    TextView progressRate;
    /**
     * Result cells looked up in initView; initEvent places them into resultList or resultListBoost
     * in a car-style-specific order, so a cell's position in the list, not the number in its name,
     * decides which status bit it shows.
     */
    private TextView mText1, mText2, mText3, mText4, mText5, mText6, mText7;//自检结果
    @ViewInject(R.id.self_check_lianglun01_tv)
    TextView textItem01;
    @ViewInject(R.id.self_check_lianglun02_tv)
    TextView textItem02;
    @ViewInject(R.id.self_check_lianglun03_tv)
    TextView textItem03;
    @ViewInject(R.id.self_check_lianglun04_tv)
    TextView textItem04;
    @ViewInject(R.id.self_check_lianglun05_tv)
    TextView textItem05;
    @ViewInject(R.id.self_check_lianglun06_tv)
    TextView textItem06;
    @ViewInject(R.id.self_check_lianglun07_tv)
    TextView textItem07;
    private SharedPreferences preferences;
    /**
     * carStyle is read once in initView with default reid01, and initEvent and mReceiver test it
     * with the same condition, so the receiver always indexes the list that initEvent built.
     */
    private String carStyle, pendingText = "";
    private SharedPreferences.Editor mEditor;
    private boolean isConnect;
    /**
     * Scratch buffer of comma-joined bit characters for the frame being parsed; it is cleared
     * after each frame, otherwise the next frame's bits would be appended after the old ones and
     * split would return the stale values first.
     */
    private String resultCodes = "";
    /**
     * Built only for the five-row layout; stays null for reid07 and reid08.
     */
    private List<TextView> resultList;
    /**
     * Built only for reid07 and reid08, holding the seven cells in reverse order, mText7 first.
     */
    private List<TextView> resultListBoost;
    /**
     * True from a start press until the progress count reaches 100; a start press while it is true
     * only shows a toast.
     */
    private boolean isChecking = false;
    /**
     * A cancelled Timer cannot be scheduled again, so startTime creates a fresh Timer and task for
     * each run.
     */
    private Timer challengeTime;
    private TimerTask challengeTimeTask;
    /**
     * Percent shown by the progress view, from 0 to 100, reset to 0 when a run ends.
     */
    private int current_time = 0;

    //进度条
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 0 is the only one sent, once per timer tick; at one tick every 50 ms it
            // takes 100 ticks, about five seconds, to reach 100 percent.
            switch (msg.what) {
                case 0:
                    current_time += 1;
                    Log.i("current_time==", String.valueOf(current_time));
                    progressRate.setText(String.valueOf(current_time) + "%");
                    selfCheckCircleView.setProgress(current_time);
                    // On the hundredth tick this sends the end command, stops the timer and resets
                    // the count and flag so start can be pressed again.
                    if (current_time >= 100) {
                        if (LFBluetootService.getInstent() != null) {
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
    //接收指令
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {

            final String action = intent.getAction();

            // Bond state changes are only logged and change no state.
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                switch (state) {
                    case BluetoothDevice.BOND_BONDING:

                        Log.e(TAG, "BluetoothDevice bonding");

                        break;
                    case BluetoothDevice.BOND_BONDED:

                        Log.e(TAG, "BluetoothDevice bonded");

                        break;
                    case BluetoothDevice.BOND_NONE:

                        Log.e(TAG, "BluetoothDevice not bonded");

                        break;
                    default:
                        break;

                }
            } else if (LFBluetootService.ACTION_GATT_CONNECTED.equals(action)) {

                if (D)
                    Log.d(TAG, LFBluetootService.ACTION_GATT_CONNECTED);

            } else if (LFBluetootService.ACTION_GATT_DISCONNECTED.equals(action)) {

                if (D)
                    Log.d(TAG, LFBluetootService.ACTION_GATT_DISCONNECTED);

                // The connection flag is persisted with commit, which writes before onReceive
                // returns; disconnect and service discovery both store false, and only an arriving
                // data frame stores true.
                isConnect = false;
                mEditor.putBoolean(Constants.PREFERENCES_ISCONNECT, isConnect);
                mEditor.commit();

            } else if (LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {

                isConnect = false;
                mEditor.putBoolean(Constants.PREFERENCES_ISCONNECT, isConnect);
                mEditor.commit();

                if (D)
                    Log.d(TAG, LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED);


            } else if (LFBluetootService.ACTION_DATA_AVAILABLE.equals(action)) {
                isConnect = true;
                mEditor.putBoolean(Constants.PREFERENCES_ISCONNECT, isConnect);
                mEditor.commit();

                if (D)
                    Log.d(TAG, LFBluetootService.ACTION_DATA_AVAILABLE);
                if (D)
                    Log.d(TAG, LFBluetootService.ACTION_DATA_AVAILABLE);
                if (D)
                    Log.d("LFBluetootService.DATA=", LFBluetootService.ACTION_DATA_AVAILABLE);
                // A frame is accepted only with 10 bytes, 0xAA first, 0xBB last, and byte 8 equal
                // to the low byte of YiHuoUtil.getXor over the frame; anything else is ignored.
                final byte[] rawValue = intent.getByteArrayExtra(LFBluetootService.EXTRA_DATA);
                if (D) {
                    Log.d("LFBluetooth_rawValue=", String.valueOf(rawValue));
                    if (rawValue.length == 10 && (rawValue[0] & 0xFF) == 0xAA && (rawValue[9] & 0xFF) == 0xBB && (YiHuoUtil.getXor(rawValue) & 0xFF) == (rawValue[8] & 0xFF)) {

                        // Byte 1 selects the message type; only 0xA3 carries self-check results,
                        // which are read from byte 3.
                        if ((rawValue[1] & 0xFF) == 0xA3) {
                            int checkState = rawValue[3] & 0xFF;
                            // The hex string is zero-padded to two digits and then parsed back to
                            // the same value, so the binary string a has no leading zeros: 0x05
                            // gives "05", then 5, then "101".
                            String ss = Integer.toHexString(checkState);
                            if (ss.length() < 2) {
                                ss = "0" + ss;
                            }

                            // each bit of the status byte is one check item: 0 = ok, 1 = fault
                            String a = Integer.toBinaryString(Integer.parseInt(ss, 16));
                            if (carStyle.equals("reid07") || carStyle.equals("reid08")) {

                                // Parsing the binary text as a decimal number and formatting it
                                // with %08d restores the leading zeros, so "101" becomes 101 and
                                // then "00000101"; at most eight binary digits, 11111111, still
                                // fit in an int. Characters 1 to 7 drop bit 7 and keep bits 6 down
                                // to 0, here "0000101".
                                String str = String.format("%08d", Integer.parseInt(a));
                                String b = str.substring(1, 8);
                                for (int i = 0; i < b.length(); i++) {
                                    char c = b.charAt(i);
                                    resultCodes = resultCodes + (c + ",");

                                }

                                Log.i("rawValue_bb=", ss + "--b--" + resultCodes + "--str--" + str + "----" + b);

                                // str2 index i is character i of b, and resultListBoost is
                                // reversed, so bit 0 lands on mText1 and bit 6 on mText7. For
                                // 0x05, indexes 4 and 6 are 1, so mText3 and mText1 turn red and
                                // the rest white.
                                String[] str2 = resultCodes.split(",");
                                for (int i = 0; i < 7; i++) {
                                    if (str2[i].endsWith("0")) {

                                        resultListBoost.get(i).setTextColor(Color.WHITE);
                                        resultListBoost.get(i).setText(getText(R.string.check_info_ok));

                                    } else if (str2[i].endsWith("1")) {
                                        resultListBoost.get(i).setTextColor(Color.RED);
                                        resultListBoost.get(i).setText(getText(R.string.check_info_fault));

                                    }


                                }
                                resultCodes = "";
                            } else {


                                String str = String.format("%08d", Integer.parseInt(a));
                                // Characters 3 to 7 keep only bits 4 down to 0, so 0x05 gives
                                // "00101".
                                String b = str.substring(3, 8);
                                for (int i = 0; i < b.length(); i++) {
                                    char c = b.charAt(i);
                                    resultCodes = resultCodes + (c + ",");

                                }

                                Log.i("rawValue_bb=", ss + "--b--" + resultCodes + "--str--" + str + "----" + b);

                                // resultList maps indexes 0 to 4 onto mText5, mText2, mText3,
                                // mText4 and mText1. Bit 4 therefore shows on mText5, bit 3 on
                                // mText2, bit 2 on mText3, bit 1 on mText4 and bit 0 on mText1, so
                                // 0x05 marks mText3 and mText1 as faults.
                                String[] str2 = resultCodes.split(",");
                                for (int i = 0; i < 5; i++) {
                                    if (str2[i].endsWith("0")) {

                                        resultList.get(i).setTextColor(Color.WHITE);
                                        resultList.get(i).setText(getText(R.string.check_info_ok));

                                    } else if (str2[i].endsWith("1")) {
                                        resultList.get(i).setTextColor(Color.RED);
                                        resultList.get(i).setText(getText(R.string.check_info_fault));

                                    }


                                }
                                resultCodes = "";
                            }


                        }
                    }
                }

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_selfcheck_lianglun);
        ViewUtils.inject(this);    //注解方式findviewbyid

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(LFBluetootService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(LFBluetootService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(LFBluetootService.ACTION_DATA_AVAILABLE);
        // RECEIVER_NOT_EXPORTED stops broadcasts from other apps from reaching the receiver; it
        // stays registered for the activity's whole lifetime and is removed in onDestroy.
        registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);


        // initEvent uses the injected textItem fields, plus the carStyle and result cells that
        // initView sets, so inject, initView and initEvent must keep this order.
        initView();
        initEvent();


    }

    private void initView() {
        TextView mTitle = (TextView) findViewById(R.id.text_title);
        mTitle.setText(getText(R.string.check_info_title));

        preferences = MyApplication.preferences;
        mEditor = preferences.edit();
        carStyle = preferences.getString(Constants.PREFERENCES_CAR_STYLE, "reid01");


        mText1 = (TextView) findViewById(R.id.self_check_lianglun01);
        mText2 = (TextView) findViewById(R.id.self_check_lianglun02);
        mText3 = (TextView) findViewById(R.id.self_check_lianglun03);
        mText4 = (TextView) findViewById(R.id.self_check_lianglun04);
        mText5 = (TextView) findViewById(R.id.self_check_lianglun05);
        mText6 = (TextView) findViewById(R.id.self_check_lianglun06);
        mText7 = (TextView) findViewById(R.id.self_check_lianglun07);


    }


    private void initEvent() {
        findViewById(R.id.top_back).setOnClickListener(this);
        findViewById(R.id.check_info_start).setOnClickListener(this);

        // Both branches show or hide rows 6 and 7 and build exactly one of the two result lists.
        if (carStyle.equals("reid07") || carStyle.equals("reid08")) {
            findViewById(R.id.self_check_lianglun06_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.self_check_lianglun06_view).setVisibility(View.VISIBLE);
            findViewById(R.id.self_check_lianglun07_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.self_check_lianglun07_view).setVisibility(View.VISIBLE);

            textItem01.setText(getText(R.string.self_check_boost01));
            textItem02.setText(getText(R.string.self_check_boost02));
            textItem03.setText(getText(R.string.self_check_boost03));
            textItem04.setText(getText(R.string.self_check_boost04));
            textItem05.setText(getText(R.string.self_check_boost05));
            textItem06.setText(getText(R.string.self_check_boost06));
            textItem07.setText(getText(R.string.self_check_boost07));

            resultListBoost = new ArrayList<>();
            resultListBoost.add(mText7);
            resultListBoost.add(mText6);
            resultListBoost.add(mText5);
            resultListBoost.add(mText4);
            resultListBoost.add(mText3);
            resultListBoost.add(mText2);
            resultListBoost.add(mText1);
        } else {
            findViewById(R.id.self_check_lianglun06_ll).setVisibility(View.GONE);
            findViewById(R.id.self_check_lianglun06_view).setVisibility(View.GONE);
            findViewById(R.id.self_check_lianglun07_ll).setVisibility(View.GONE);
            findViewById(R.id.self_check_lianglun07_view).setVisibility(View.GONE);

            textItem01.setText(getText(R.string.self_check_lianglun01));
            textItem02.setText(getText(R.string.self_check_lianglun02));
            textItem03.setText(getText(R.string.self_check_lianglun03));
            textItem04.setText(getText(R.string.self_check_lianglun04));
            textItem05.setText(getText(R.string.self_check_lianglun05));

            resultList = new ArrayList<>();

            resultList.add(mText5);
            resultList.add(mText2);
            resultList.add(mText3);
            resultList.add(mText4);
            resultList.add(mText1);


        }


    }


    @Override
    protected void onResume() {
        super.onResume();
        // getInstent() may be null here when the service is not running, so the command is
        // skipped; the start button and the end of a run make the same check.
        if (LFBluetootService.getInstent() != null) {
            LFBluetootService.getInstent().sendHexString("AA8F010ABB");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause sends the same string as the start button, and onResume sends the same one as
        // the end of a run, so leaving and returning to the screen sends each of them once.
        if (LFBluetootService.getInstent() != null) {
            LFBluetootService.getInstent().sendHexString("AA8F000BBB");
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any running timer so it stops posting ticks to mHandler after the activity is
        // gone.
        stopTime();
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_back:
                finish();
                break;
            case R.id.check_info_start:
                if (!isChecking) {
                    // The flag is set before the command and timer start, so a second press during
                    // the run takes the toast branch.
                    isChecking = true;
                    if (LFBluetootService.getInstent() != null) {
                        LFBluetootService.getInstent().sendHexString("AA8F000BBB");
                    }
                    startTime();

                } else {
                    Toast.makeText(this, getText(R.string.check_info_checking).toString(), Toast.LENGTH_SHORT).show();

                }


                break;
        }


    }


    private void startTime() {
        challengeTime = new Timer();
        challengeTimeTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread and only posts message 0, so that
                // mHandler, created on the main thread with the activity, updates the views there.
                mHandler.sendEmptyMessage(0);
            }
        };
        // A delay of 0 makes the first tick arrive at once, so the progress shows 1% right after
        // the press.
        challengeTime.schedule(challengeTimeTask, 0, 50);//50毫秒执行一次
    }

    /**
     * The null checks cover onDestroy before any run was started; cancelling an already cancelled
     * Timer or task has no further effect.
     */
    private void stopTime() {
        if (challengeTime != null)
            challengeTime.cancel();
        if (challengeTimeTask != null)
            challengeTimeTask.cancel();
    }
}
