/*
 * Runs as a started, sticky Android service that owns one BLE scan and at most one GATT link to a
 * scooter, and reports events as broadcasts limited to this app's package. Scan results go into
 * the shared BleDevicesAdapter; connect opens GATT, and the callbacks then discover services, turn
 * on notifications, and send the saved pairing code or ask for one. Notified bytes become
 * code-accepted, code-refused or plain-data broadcasts. Outgoing bytes wait in a FIFO queue so
 * that one characteristic write is in flight at a time. Every GATT callback reposts its work to a
 * main-looper handler, so that work runs on the main thread in arrival order.
 */
package com.velderix.reid.bluetooth;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MyApplication;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.UUID;

/**
 * 蓝牙服务：扫描、连接滑板车、配对码、收发数据。
 * Screens reach it only through getInstent(); every event goes out as an app-internal broadcast.
 */
public class LFBluetootService extends Service {

    private final static String TAG = "LFBluetootService";

    /**
     * Each action goes out with no extras except ACTION_DATA_AVAILABLE, which carries the raw
     * notified bytes under EXTRA_DATA.
     */
    public final static String ACTION_GATT_CONNECTED = "com.velderix.reid.bluetooth.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.velderix.reid.bluetooth.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.velderix.reid.bluetooth.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.velderix.reid.bluetooth.ACTION_DATA_AVAILABLE";
    /**
     * Sent only once a scan really starts, after the adapter, permission and scanner checks have
     * passed.
     */
    public final static String ACTION_START_SCAN = "com.velderix.reid.bluetooth.ACTION_START_SCAN";
    /**
     * Sent when neither preferences nor password hold a code; REQUEST_PASSWORD_AGAIN is sent when
     * the scooter answers CODE_REFUSED.
     */
    public final static String ACTION_BLE_REQUEST_PASSWORD = "com.velderix.reid.bluetooth.ACTION_BLE_REQUEST_PASSWORD";
    public final static String ACTION_BLE_REQUEST_PASSWORD_AGAIN = "com.velderix.reid.bluetooth.ACTION_BLE_REQUEST_PASSWORD_AGAIN";
    public final static String ACTION_BLE_CODE_OK = "com.velderix.reid.bluetooth.ACTION_BLE_CODE_OK";
    public final static String EXTRA_DATA = "com.velderix.reid.bluetooth.EXTRA_DATA";

    // 滑板车的 GATT 服务（UART over BLE）：写特征收命令，通知特征发回复和数据帧
    public final static UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public final static UUID WRITE_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public final static UUID NOTIFY_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * The standard Client Characteristic Configuration descriptor; writing the enable-notification
     * value to it makes the device send notifications.
     */
    public final static UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // The scooter's answers to "CODE=<code>"
    public final static String CODE_ACCEPTED = "CODE=OK";
    /**
     * Replies are matched against one whole notified value decoded as ISO-8859-1, so a reply split
     * over two notifications, or one with a trailing newline, is passed on as plain data.
     */
    public final static String CODE_REFUSED = "CODE=ERR";

    /**
     * Set in onCreate, and cleared in onDestroy only while it still points at this instance, so
     * destroying an old instance cannot wipe a newer one.
     */
    private static LFBluetootService instent;

    public BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BleDevicesAdapter bleDevicesAdapter;
    /**
     * The code being tried: startPairing overwrites it with a saved code when there is one, and a
     * CODE_ACCEPTED reply saves it.
     */
    public String password;

    /**
     * Main-looper handler; every GATT callback and each notification posts its work through it.
     */
    private Handler handler;
    private boolean scanning;
    private BluetoothGatt bluetoothGatt;
    private String connectedAddress;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Pending writes in FIFO order; writing stays true while one write waits for
     * onCharacteristicWrite.
     */
    private final LinkedList<byte[]> writeQueue = new LinkedList<>();
    private boolean writing;

    /**
     * Null before onCreate and after onDestroy, so callers must check the result.
     */
    public static LFBluetootService getInstent() {
        return instent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any GATT callback arrives, since all of them post through it.
        handler = new Handler(Looper.getMainLooper());
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth; startScan and connect test for
        // that.
        bluetoothAdapter = bluetoothManager.getAdapter();
        bleDevicesAdapter = new BleDevicesAdapter();
        // Published last, so getInstent does not hand out this service before onCreate has set its
        // fields.
        instent = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; start intents
        // carry no commands here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service unbindable.
        return null;
    }

    @Override
    public void onDestroy() {
        // Stops scanning and closes GATT without calling linkLost, so no ACTION_GATT_DISCONNECTED
        // is broadcast on destroy.
        stopScan();
        closeGatt();
        if (instent == this)
            instent = null;
        super.onDestroy();
    }

    public BleDevicesAdapter getBleDevicesAdapter() {
        return bleDevicesAdapter;
    }

    /**
     * Before Android 12 (API 31) these runtime Bluetooth permissions don't exist, so the check
     * passes; from API 31 the permission must have been granted at runtime.
     */
    private boolean granted(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    // ---------------------------------------------------------------- 扫描

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Prefers the advertised name, and falls back to the cached device name only with
            // BLUETOOTH_CONNECT, which getName requires from API 31; a null name keeps any name
            // the adapter stored earlier.
            String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
            if (name == null && granted(Manifest.permission.BLUETOOTH_CONNECT))
                name = device.getName();
            bleDevicesAdapter.addDevice(device, name);
            bleDevicesAdapter.notifyDataSetChanged();
        }
    };

    public void startScan() {
        // Does nothing, with no error to the caller, when already scanning, when Bluetooth is
        // absent or off, or when scan permission is missing.
        if (scanning || bluetoothAdapter == null || !bluetoothAdapter.isEnabled()
                || !granted(Manifest.permission.BLUETOOTH_SCAN))
            return;
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null)
            return;
        // Set before the scan starts, so a repeat call returns early; the start broadcast also
        // goes out before the scanner runs.
        scanning = true;
        broadcast(new Intent(ACTION_START_SCAN));
        // No filter and no timeout: the scan runs until stopScan is called, by connect, onDestroy
        // or a screen.
        scanner.startScan(scanCallback);
    }

    public void stopScan() {
        if (!scanning)
            return;
        // Cleared first, so the flag resets even when the scanner is gone or the permission was
        // revoked and stopScan cannot be called.
        scanning = false;
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null && granted(Manifest.permission.BLUETOOTH_SCAN))
            scanner.stopScan(scanCallback);
    }

    public boolean isScanning() {
        return scanning;
    }

    // ---------------------------------------------------------------- 连接

    public String getConnectedAddress() {
        return connectedAddress;
    }

    /**
     * Returns false with no side effect when the adapter, the address or connect permission is
     * missing.
     */
    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null || !granted(Manifest.permission.BLUETOOTH_CONNECT))
            return false;
        // 已连接的同一辆车：重新验证配对码
        if (address.equals(connectedAddress)) {
            startPairing();
            return true;
        }
        // An old link is closed first; if it had reached the connected state, listeners get
        // ACTION_GATT_DISCONNECTED before the new attempt starts.
        stopScan();
        if (closeGatt())
            linkLost();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // autoConnect is false, so this is one direct attempt; true here only means it started,
        // and ACTION_GATT_CONNECTED comes later from onConnectionStateChange.
        bluetoothGatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        return bluetoothGatt != null;
    }

    /** Drops the link to address, or to the current device when address is null. */
    public void disconnect(String address) {
        // && binds tighter than ||, so this returns when there is no GATT, or when an address is
        // given and belongs to another device.
        if (bluetoothGatt == null || address != null && !address.equals(bluetoothGatt.getDevice().getAddress()))
            return;
        // A live link is only asked to disconnect, and the state callback then closes it and
        // broadcasts; a link still connecting is closed at once, without a broadcast.
        if (connectedAddress != null)
            bluetoothGatt.disconnect();
        else
            closeGatt();
    }

    /** Returns whether a device was connected. */
    private boolean closeGatt() {
        // Only a link that reached STATE_CONNECTED counts, which is how connect decides whether to
        // broadcast a disconnect.
        boolean wasConnected = connectedAddress != null;
        if (bluetoothGatt != null)
            bluetoothGatt.close();
        bluetoothGatt = null;
        connectedAddress = null;
        writeCharacteristic = null;
        // Queued writes and the in-flight flag are reset too, so data still waiting at disconnect
        // is dropped.
        writeQueue.clear();
        writing = false;
        return wasConnected;
    }

    private void linkLost() {
        // Clears the connected marker in the device list before telling listeners.
        bleDevicesAdapter.currentDeviceAddress = null;
        bleDevicesAdapter.notifyDataSetChanged();
        broadcast(new Intent(ACTION_GATT_DISCONNECTED));
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Callbacks from a GATT that was closed or replaced by connect are dropped by
                    // comparing it with the current object.
                    if (gatt != bluetoothGatt)
                        return;
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // Set here rather than in connect, so closeGatt and disconnect can tell a
                        // link still connecting from a live one.
                        connectedAddress = gatt.getDevice().getAddress();
                        bleDevicesAdapter.currentDeviceAddress = connectedAddress;
                        bleDevicesAdapter.notifyDataSetChanged();
                        broadcast(new Intent(ACTION_GATT_CONNECTED));
                        // Discovery starts after the connected broadcast; its result arrives in
                        // onServicesDiscovered.
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Closed before linkLost, so listeners reacting to the broadcast already
                        // see no connected address.
                        closeGatt();
                        linkLost();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != bluetoothGatt)
                        return;
                    // A device lacking the service, the notify characteristic with its descriptor,
                    // or the write characteristic is disconnected; the state callback then closes
                    // it and broadcasts.
                    BluetoothGattService service = gatt.getService(SERVICE_UUID);
                    BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY_UUID);
                    BluetoothGattDescriptor cccd = notify == null ? null : notify.getDescriptor(CCCD_UUID);
                    writeCharacteristic = service == null ? null : service.getCharacteristic(WRITE_UUID);
                    if (cccd == null || writeCharacteristic == null) {
                        Log.w(TAG, "not a scooter: " + gatt.getDevice().getAddress());
                        gatt.disconnect();
                        return;
                    }
                    // Sent only for a device that has the needed characteristics, before
                    // notifications are turned on.
                    broadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
                    // Both steps are needed: setCharacteristicNotification only enables delivery
                    // on the phone, while the descriptor write tells the device to send.
                    gatt.setCharacteristicNotification(notify, true);
                    cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // Pairing starts in onDescriptorWrite once this write completes, whatever its
                    // status.
                    gatt.writeDescriptor(cccd);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == bluetoothGatt)
                        startPairing();
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Clears the in-flight flag and sends the next queued write whatever the
                    // status; a failed write is not retried.
                    writing = false;
                    writeNext();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Both overloads hand a copy of the notified bytes to received; the copy keeps the
            // posted data fixed if the source array is reused.
            received(value.clone());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            received(characteristic.getValue().clone());
        }
    };

    // ---------------------------------------------------------------- 配对码

    /** Sends the known code, or asks the user for one. */
    private void startPairing() {
        // A saved code replaces the one in memory; with nothing saved, the current password serves
        // as the default and is kept.
        if (MyApplication.preferences != null)
            password = MyApplication.preferences.getString(Constants.PREFERENCES_BLUETOOTH_PASSWORD, password);
        // With no code, listeners are asked for one; otherwise a code of 1234 goes out as the text
        // "CODE=1234".
        if (TextUtils.isEmpty(password))
            broadcast(new Intent(ACTION_BLE_REQUEST_PASSWORD));
        else
            sendString("CODE=" + password);
    }

    private void received(final byte[] data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // ISO-8859-1 maps each byte to one char, so any byte sequence decodes without loss
                // or error before the comparisons.
                String text = new String(data, StandardCharsets.ISO_8859_1);
                if (CODE_ACCEPTED.equals(text)) {
                    // 记住通过的配对码（修改配对码界面读取它）
                    if (MyApplication.preferences != null)
                        MyApplication.preferences.edit().putString(Constants.PREFERENCES_BLUETOOTH_PASSWORD, password).commit();
                    broadcast(new Intent(ACTION_BLE_CODE_OK));
                } else if (CODE_REFUSED.equals(text)) {
                    broadcast(new Intent(ACTION_BLE_REQUEST_PASSWORD_AGAIN));
                } else {
                    // Anything else, data frames included, goes out as the raw bytes, not the
                    // decoded text.
                    broadcast(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, data));
                }
            }
        });
    }

    private void broadcast(Intent intent) {
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    // ---------------------------------------------------------------- 发送

    public void sendString(String command) {
        // Encoded as UTF-8 while replies are decoded as ISO-8859-1; the two agree for plain ASCII
        // such as the CODE= commands.
        write(command.getBytes(StandardCharsets.UTF_8));
    }

    /** "AA5F0109BB" or "aa5f0109bb" -> bytes */
    public void sendHexString(String hex) {
        // Two hex digits per byte: "0A1F" gives {0x0A, 0x1F}, and "FF" parses to 255 and casts to
        // byte -1. A trailing odd digit is ignored because length/2 rounds down, and a non-hex
        // pair throws NumberFormatException.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        write(data);
    }

    private void write(byte[] data) {
        // With no write characteristic, meaning not connected or services not yet found, the data
        // is dropped rather than queued.
        if (writeCharacteristic == null)
            return;
        writeQueue.add(data);
        writeNext();
    }

    // GATT 一次只能有一个写操作，其余排队
    @SuppressWarnings("deprecation")
    private void writeNext() {
        // Returns while a write is in flight; onCharacteristicWrite calls back here for the next
        // one.
        if (writing || writeQueue.isEmpty() || bluetoothGatt == null || writeCharacteristic == null)
            return;
        byte[] data = writeQueue.poll();
        writing = true;
        boolean started;
        // From Android 13 the value is passed with the call; older releases must set it on the
        // shared characteristic object first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            started = bluetoothGatt.writeCharacteristic(writeCharacteristic, data,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS;
        } else {
            writeCharacteristic.setValue(data);
            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            started = bluetoothGatt.writeCharacteristic(writeCharacteristic);
        }
        // The flag is cleared and that data is lost, and the queue doesn't move on until the next
        // write call reaches writeNext.
        if (!started) {
            writing = false;
            Log.w(TAG, "write failed");
        }
    }
}
