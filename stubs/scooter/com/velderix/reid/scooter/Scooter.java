/*
 * Stands in for the REID scooter: the Bluetooth LE device that LFBluetootService scans for, connects to and
 * talks to. It runs on Robolectric's Bluetooth shadows (scanner, device with a connection interceptor, GATT),
 * offers the GATT service the app looks for (LFBluetootService.SERVICE_UUID, write + notify characteristics),
 * accepts one pairing code, keeps its settings and answers every command and "?" query from that state in
 * the formats the screens parse.
 *
 * API for tests (everything runs on the main looper; each call below idles it before returning):
 *   Scooter s = Scooter.install("imoogoo-reid01", "123456");
 *       phone side: Bluetooth on, BLE feature, Bluetooth/location permissions granted; the scooter
 *       advertises under that name at s.address: Scooter.ADDRESS for the first one installed in a test, the
 *       next addresses after it for more. The name is also the model string it sends after pairing.
 *   Scooter.startService();   the host's part: creates LFBluetootService (Robolectric does not on startService)
 *   s.connectAndPair();       LFBluetootService.connect(s.address) and the CODE exchange, as DiscoverActivity does it
 *   s.received()              commands as the app wrote them: text ("+UNIT=?", "CODE=123456") or, for AA..BB
 *                             frames, upper-case hex ("AA5F0109BB"); clear() it freely
 *   s.notifyFrame(bytes)      one notification with these bytes
 *   s.sendLive(speed, battery, trip, odo)   0xA1 + 0xA2 frames (speed, trip, odo in tenths of km/h / km)
 *   s.sendSelfCheck()         0xA3 frame: fault bits, software, firmware version x10 (self-check screens and
 *                             SystemInfoActivity read it; also the answer to AA8F010ABB, but for reid04)
 *   reid04 answers AA8F010ABB with its 11 check rows: two notifications, each 0xAA and then one byte a row
 *   (0 OK, 1 fault; row n is bit n-1 of faults), as CheckInfoActivity reads them.
 *   s.dropLink()              the link is lost
 *   Scooter.frame(cmd, d2..d7) a 10-byte frame with its XOR byte; Scooter.idle() runs the main looper
 * State (public fields, 0/1 for switches): unit (0 km/h, 1 mph), lock, headlight (HLGT), speedMode (+MODE 1..3),
 * startMode (+ZSST), walkMode (+CRZE), ambientLight (+EVLT), lightsOn (RDA+V8/V9), beam (LGHT+ payload),
 * lightFrame (last AA33.. frame, hex), power (AA5F, 0..6), maxSpeed (AA6F, km/h), sensitivity (AA7F, 0..10),
 * autoOff (AABF, minutes), poweredOn (AA0F), cruise (AA040601A9BB toggles), faults, software, firmware,
 * speed, battery, trip, odo, name (SN+: then advertised under the new name only), code (SC+), paired.
 */
package com.velderix.reid.scooter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.velderix.reid.bluetooth.LFBluetootService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Scooter {

    public static final String ADDRESS = "C8:FD:19:52:00:01";
    private static Application installedIn;
    private static int installed;

    public final String model, address;
    public String name, code;
    public boolean paired;
    public int unit, lock, headlight, speedMode = 1, startMode, walkMode, ambientLight;
    public boolean lightsOn;
    public String beam, lightFrame;
    public int power = 3, maxSpeed = 15, sensitivity = 5, autoOff = 10;
    public boolean poweredOn = true, cruise;
    public int faults, software = 12, firmware = 10;
    public int speed, battery = 80, trip, odo;

    private final List<String> received = new ArrayList<>();
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private ShadowBluetoothGatt shadowGatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyChar;
    private boolean notifying;
    private ScanResult advertised;

    private Scooter(String name, String code) {
        this.model = this.name = name;
        this.code = code;
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        if (installedIn != context) { // a new test
            installedIn = context;
            installed = 0;
        }
        address = String.format(Locale.ROOT, "C8:FD:19:52:00:%02X", ++installed); // the first is ADDRESS
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
    }

    public static Scooter install(String name, String code) {
        Scooter scooter = new Scooter(name, code);
        scooter.advertise();
        return scooter;
    }

    public static LFBluetootService startService() {
        return Robolectric.setupService(LFBluetootService.class);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void connectAndPair() {
        LFBluetootService service = LFBluetootService.getInstent();
        service.connect(address);
        idle();
        if (!paired) { // the service asked for the code (ACTION_BLE_REQUEST_PASSWORD)
            service.password = code;
            service.sendString("CODE=" + code);
            idle();
        }
        if (!paired)
            throw new IllegalStateException("scooter not paired");
    }

    public List<String> received() {
        return received;
    }

    public void notifyFrame(byte[] data) {
        if (gatt == null || !shadowGatt.isConnected() || !notifying)
            return;
        app.onCharacteristicChanged(gatt, notifyChar, data.clone());
        idle();
    }

    public void sendLive(int speed, int battery, int trip, int odo) {
        this.speed = speed;
        this.battery = battery;
        this.trip = trip;
        this.odo = odo;
        notifyFrame(liveFrame());
        notifyFrame(frame(0xA2, 0, trip >> 8, trip, odo >> 16, odo >> 8, odo));
    }

    public void sendSelfCheck() {
        notifyFrame(selfCheckFrame());
    }

    public void dropLink() {
        if (gatt != null)
            shadowGatt.notifyDisconnection(address);
        idle();
    }

    /** AA cmd d2..d7 xor BB, xor = bytes 0..7 (YiHuoUtil.getXor). */
    public static byte[] frame(int cmd, int... data) {
        byte[] f = new byte[10];
        f[0] = (byte) 0xAA;
        f[1] = (byte) cmd;
        for (int i = 0; i < 6; i++)
            f[2 + i] = (byte) data[i];
        f[8] = xor(f, 8);
        f[9] = (byte) 0xBB;
        return f;
    }

    // ------------------------------------------------------------------ radio

    private void advertise() {
        shadowOf(device).setName(name);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] adv = new byte[5 + nameBytes.length];
        adv[0] = 2; adv[1] = 0x01; adv[2] = 0x06;          // flags
        adv[3] = (byte) (nameBytes.length + 1); adv[4] = 0x09; // complete local name
        System.arraycopy(nameBytes, 0, adv, 5, nameBytes.length);
        Set<ScanResult> results = ReflectionHelpers.getField(shadowOf(adapter.getBluetoothLeScanner()), "scanResults");
        results.remove(advertised); // the old name
        advertised = new ScanResult(device, ScanRecord.parseFromBytes(adv), -60, SystemClock.elapsedRealtimeNanos());
        results.add(advertised);
    }

    private void attach(BluetoothGatt newGatt) {
        gatt = newGatt;
        shadowGatt = shadowOf(newGatt);
        app = shadowGatt.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(LFBluetootService.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(LFBluetootService.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyChar = new BluetoothGattCharacteristic(LFBluetootService.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(LFBluetootService.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notifyChar);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notifyChar);
        shadowGatt.setGattCallback(new Link());
        new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(address));
    }

    /** Sits between the shadow GATT and the app's callback: sees what the app writes. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                paired = false;
                notifying = false;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            app.onCharacteristicWrite(g, c, status);
            command(value);
        }
    }

    // ------------------------------------------------------------------ commands

    private void command(byte[] b) {
        int n = b.length;
        boolean isFrame = n >= 5 && (b[0] & 0xFF) == 0xAA && (b[n - 1] & 0xFF) == 0xBB;
        String text = isFrame ? hex(b) : new String(b, StandardCharsets.UTF_8);
        received.add(text);
        if (isFrame) {
            if (paired)
                frameCommand(b);
            return;
        }
        if (text.startsWith("CODE=")) {
            paired = text.substring(5).equals(code);
            reply(paired ? LFBluetootService.CODE_ACCEPTED : LFBluetootService.CODE_REFUSED);
            if (paired)
                reply(model);
            return;
        }
        if (!paired)
            return;
        if (text.startsWith("SN+")) {
            name = text.substring(3);
            advertise();
        } else if (text.startsWith("SC+")) {
            code = text.substring(3);
        } else if (text.equals("RDA+V8") || text.equals("RDA+V9")) {
            lightsOn = text.equals("RDA+V8");
        } else if (text.startsWith("LGHT+")) {
            beam = text.substring(5);
        } else if (text.indexOf('=') > 0) {
            String key = text.substring(0, text.indexOf('=') + 1);
            String value = text.substring(key.length());
            try {
                switch (key) {
                    case "+UNIT=": unit = setting(value, unit, 0, 1); reply(key + unit); break;
                    case "+LOCK=": lock = setting(value, lock, 0, 1); reply(key + lock); break;
                    case "HLGT=": headlight = setting(value, headlight, 0, 1); reply(key + headlight); break;
                    case "+MODE=": speedMode = setting(value, speedMode, 1, 3); reply(key + speedMode); break;
                    case "+ZSST=": startMode = setting(value, startMode, 0, 1); reply(key + startMode); break;
                    case "+CRZE=": walkMode = setting(value, walkMode, 0, 1); reply(key + walkMode); break;
                    case "+EVLT=": ambientLight = setting(value, ambientLight, 0, 1); reply(key + ambientLight); break;
                    default: break;
                }
            } catch (NumberFormatException ignored) {
                // a scooter ignores what it cannot read
            }
        }
    }

    private static int setting(String value, int current, int min, int max) {
        if (value.equals("?"))
            return current;
        int v = Integer.parseInt(value);
        if (v < min || v > max)
            throw new NumberFormatException(value);
        return v;
    }

    private void frameCommand(byte[] b) {
        int cmd = b[1] & 0xFF;
        if (b.length == 5 && (b[3] & 0xFF) == zeroBits(b, 1, 3)) {
            int value = b[2] & 0xFF;
            switch (cmd) {
                case 0x5F: power = value; reply(settingsFrame()); break;
                case 0x6F: maxSpeed = value; reply(settingsFrame()); break;
                case 0x7F: sensitivity = value; reply(settingsFrame()); break;
                case 0xBF: autoOff = value; reply(shortFrame(0xFA, autoOff, 0)); break;
                case 0x0F: poweredOn = value == 1; reply(shortFrame(0xF7, 0, poweredOn ? (speed > 0 ? 3 : 1) : 0)); break;
                case 0x8F: if (value == 1) selfCheckAnswer(); break;
                default: break;
            }
        } else if (b.length == 6 && cmd == 0x04 && (b[4] & 0xFF) == (xor(b, 4) & 0xFF)) {
            cruise = !cruise;
            reply(liveFrame());
        } else if (b.length == 10 && cmd == 0x33 && (b[8] & 0xFF) == zeroBits(b, 1, 8)) {
            lightFrame = hex(b);
        }
    }

    private void selfCheckAnswer() {
        if (!model.endsWith("reid04")) {
            reply(selfCheckFrame());
            return;
        }
        byte[] rows = new byte[12];
        rows[0] = (byte) 0xAA;
        for (int row = 1; row <= 11; row++)
            rows[row] = (byte) (faults >> (row - 1) & 1);
        reply(rows);
        reply(rows.clone());
    }

    private byte[] selfCheckFrame() {
        return frame(0xA3, 0, faults, software, firmware, 0, 0);
    }

    private byte[] liveFrame() {
        return frame(0xA1, 0, battery, speed >> 8, speed, 0, (cruise ? 0x10 : 0) | speedMode);
    }

    /** 0xF6: byte 2 low nibble power, byte 3 high nibble sensitivity, low nibble max speed - 5. */
    private byte[] settingsFrame() {
        return shortFrame(0xF6, power & 0x0F, (sensitivity & 0x0F) << 4 | (maxSpeed - 5) & 0x0F);
    }

    private static byte[] shortFrame(int cmd, int a, int b) {
        byte[] f = {(byte) 0xAA, (byte) cmd, (byte) a, (byte) b, 0, (byte) 0xBB};
        f[4] = xor(f, 4);
        return f;
    }

    private void reply(String text) {
        reply(text.getBytes(StandardCharsets.US_ASCII));
    }

    private void reply(byte[] data) {
        if (notifying)
            app.onCharacteristicChanged(gatt, notifyChar, data);
    }

    private static byte xor(byte[] b, int end) {
        byte x = b[0];
        for (int i = 1; i < end; i++)
            x ^= b[i];
        return x;
    }

    // checksum of the app's AA..BB commands: number of 0 bits in bytes [from, to)
    private static int zeroBits(byte[] b, int from, int to) {
        int zeros = 0;
        for (int i = from; i < to; i++)
            zeros += 8 - Integer.bitCount(b[i] & 0xFF);
        return zeros;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02X", x & 0xFF));
        return s.toString();
    }
}
