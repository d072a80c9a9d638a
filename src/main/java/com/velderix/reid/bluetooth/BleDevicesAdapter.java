/*
 * Holds the Bluetooth devices found by scanning and draws each as a row with its name, address and
 * a marker for the connected one. Devices stay unique by address, in the order they were first
 * added, while names live in a separate map keyed by address, so a name learned once is kept even
 * when the device is added again without one. Changing the list does not redraw it: callers must
 * call notifyDataSetChanged after addDevice, clearButDevices or removeDevice.
 */
package com.velderix.reid.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velderix.reid.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 扫描到的蓝牙设备列表，由 LFBluetootService 填充，DiscoverActivity 显示。
 */
public class BleDevicesAdapter extends BaseAdapter {

    private Context context;
    private final ArrayList<BluetoothDevice> devices = new ArrayList<>();
    /**
     * Never cleared, not even by clearButDevices, so a device found again reuses the name stored
     * for its address earlier.
     */
    private final HashMap<String, String> names = new HashMap<>();
    // 当前连接的设备地址
    public String currentDeviceAddress;

    public void setContext(Context context) {
        this.context = context;
    }

    public void addDevice(BluetoothDevice device, String name) {
        // A null name leaves any stored name alone; a non-null one replaces it even when the
        // device is already listed.
        if (name != null)
            names.put(device.getAddress(), name);
        // Matches by address string rather than by object, so a repeat scan result for a listed
        // device only updates its name.
        for (BluetoothDevice d : devices) {
            if (d.getAddress().equals(device.getAddress()))
                return;
        }
        devices.add(device);
    }

    /** Empties the list except for the given (connected) devices. */
    public void clearButDevices(List<BluetoothDevice> keep) {
        devices.clear();
        // Kept devices go back through addDevice with a null name, so they keep their stored
        // names; a duplicate address in keep is listed once.
        for (BluetoothDevice device : keep)
            addDevice(device, null);
    }

    public BluetoothDevice getDevice(int position) {
        // Out-of-range positions give null instead of throwing; getItem returns this as is.
        return position >= 0 && position < devices.size() ? devices.get(position) : null;
    }

    public void removeDevice(int position) {
        if (position >= 0 && position < devices.size())
            devices.remove(position);
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return getDevice(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids shift when a device before it is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Falls back to the parent's context if setContext was never called; a recycled row is
        // reused as it is, and every field on it is set below.
        if (convertView == null)
            convertView = LayoutInflater.from(context != null ? context : parent.getContext())
                    .inflate(R.layout.item_ble_device, parent, false);
        BluetoothDevice device = devices.get(position);
        String name = names.get(device.getAddress());
        ((TextView) convertView.findViewById(R.id.ble_item_name)).setText(
                name != null ? name : convertView.getContext().getString(R.string.bt_unknown_device));
        ((TextView) convertView.findViewById(R.id.ble_item_address)).setText(device.getAddress());
        // equals is called on the device's address, so a null currentDeviceAddress simply hides
        // the marker on every row.
        convertView.findViewById(R.id.ble_item_state).setVisibility(
                device.getAddress().equals(currentDeviceAddress) ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
