/*
 * Shows the connected device's software and firmware versions, read from frames that the Bluetooth
 * service broadcasts. A receiver registered in onCreate and removed in onDestroy listens for bond
 * changes and the service's GATT actions, and logs most of them. It writes a connected flag to
 * shared preferences on disconnect, on service discovery and on data arrival. Data frames are
 * checked for length, start and end markers and checksum, and only function code 0xA3 updates the
 * two version labels. The back button closes the screen.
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
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.velderix.reid.R;
import com.velderix.reid.bluetooth.LFBluetootService;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MyApplication;
import com.velderix.reid.utils.SystemUtility;
import com.velderix.reid.utils.YiHuoUtil;

/**
 * 系统信息页
 */
public class SystemInfoActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "SystemInfoActivity";
    private static final boolean D = true;
    private TextView mFirmwareTv, mSoftwareTv;
    private SharedPreferences preferences;
    private SharedPreferences.Editor mEditor;
    private String carStyle,  detaiSoftware, detaiFirmware;
    private boolean isConnect;
    /**
     * Runs on the main thread for each matching broadcast, so it can set the text views directly.
     * Registering before initView assigns the editor is harmless, because delivery waits until
     * onCreate returns.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                //获取本地蓝牙适配器和连接的设备之间的配对状态。
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                switch (state) {
                    case BluetoothDevice.BOND_NONE:
                        //蓝牙配对状态：没有配对。
                        Log.e(TAG, "BluetoothDevice not bonded");
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        //蓝牙配对状态：配对中。
                        Log.e(TAG, "BluetoothDevice bonding");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        //蓝牙配对状态：已配对。
                        Log.e(TAG, "BluetoothDevice bonded");
                        break;
                }
            } else if (LFBluetootService.ACTION_GATT_CONNECTED.equals(action)) {
                //蓝牙连接成功
                Log.d(TAG, LFBluetootService.ACTION_GATT_CONNECTED);
            } else if (LFBluetootService.ACTION_GATT_DISCONNECTED.equals(action)) {
                //蓝牙连接断开
                Log.d(TAG, LFBluetootService.ACTION_GATT_DISCONNECTED);

                // Disconnection clears the stored flag, and commit writes it synchronously.
                isConnect = false;
                mEditor.putBoolean(Constants.PREFERENCES_ISCONNECT, isConnect);
                mEditor.commit();
            } else if (LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {

                //蓝牙连接成功后发现服务。
                isConnect = false;
                mEditor.putBoolean(Constants.PREFERENCES_ISCONNECT, isConnect);
                mEditor.commit();
                Log.d(TAG, LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED);
            } else if (LFBluetootService.ACTION_DATA_AVAILABLE.equals(action)) {
                //获取所蓝牙所返回的数据。
                isConnect = true;
                mEditor.putBoolean(Constants.PREFERENCES_ISCONNECT, isConnect);
                mEditor.commit();

                Log.d(TAG, LFBluetootService.ACTION_DATA_AVAILABLE);
                Log.d(TAG, LFBluetootService.ACTION_DATA_AVAILABLE);
                Log.d("LFBluetootService.DATA=", LFBluetootService.ACTION_DATA_AVAILABLE);
                final byte[] rawValue = intent.getByteArrayExtra(LFBluetootService.EXTRA_DATA);

                Log.d("LFBluetooth_rawValue=", String.valueOf(rawValue));

                // 帧格式：0xAA 开头，0xBB 结尾，第 8 字节为异或校验
                if (rawValue.length == 10 && (rawValue[0] & 0xFF) == 0xAA && (rawValue[9] & 0xFF) == 0xBB) {
                    // The value YiHuoUtil.getXor returns for the frame, cut to its low byte, must
                    // equal byte 8, or the frame is dropped without any message.
                    if ((YiHuoUtil.getXor(rawValue) & 0xff) == (rawValue[8] & 0xFF)) {

                        // Byte 1 is the function code, and bytes 4 and 5 hold the software and
                        // firmware versions in tenths.
                        int funCode = rawValue[1] & 0xFF;
                        int dataSoftware = rawValue[4] & 0xFF;
                        int dataFormware = rawValue[5] & 0xFF;

                        if (funCode == 0xa3) {


                            // One decimal place: a byte of 0x0C (12) shows as 1.2 and 0x15 (21) as
                            // 2.1; other function codes leave the labels as they were.
                            mSoftwareTv.setText(String.format("%.1f", dataSoftware / 10.0));
                            mFirmwareTv.setText(String.format("%.1f", dataFormware / 10.0));
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_info);
        SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color);
        IntentFilter filter = new IntentFilter();
        //蓝牙配对状态，配对中 、配对完成 、没有配对
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        //广播类LFBluetootService，蓝牙连接成功
        filter.addAction(LFBluetootService.ACTION_GATT_CONNECTED);
        //广播类LFBluetootService，蓝牙连接断开
        filter.addAction(LFBluetootService.ACTION_GATT_DISCONNECTED);
        //广播类LFBluetootService，蓝牙连接成功后发现服务。
        filter.addAction(LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED);
        //广播类LFBluetootService，获取所蓝牙所返回的数据。
        filter.addAction(LFBluetootService.ACTION_DATA_AVAILABLE);
        // RECEIVER_NOT_EXPORTED stops other apps from sending to this receiver, while system
        // broadcasts such as bond changes still arrive.
        registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        initView();
        initEvent();
    }

    private void initView() {

        TextView textTitle = (TextView) findViewById(R.id.text_title);
        textTitle.setText(R.string.system_info_title);

        preferences = MyApplication.preferences;
        mEditor = preferences.edit();
        // Defaults to reid01 when no style is saved.
        carStyle = preferences.getString(Constants.PREFERENCES_CAR_STYLE, "reid01");
        mFirmwareTv = (TextView) findViewById(R.id.system_info_firmware);
        mSoftwareTv = (TextView) findViewById(R.id.system_info_software);
    }

    private void initEvent() {
        findViewById(R.id.top_back).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate; without it the receiver would outlive this
        // screen.
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered, so any click here closes the screen.
        finish();
    }
}
