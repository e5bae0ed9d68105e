// Stand-in for a GalreVex door reader, a device, under Robolectric's Bluetooth shadows. It is set
// up from stubs/readers.json as the server stand-in is. Once powered on it advertises every half
// second to the phone's active scans: device name = serial; manufacturer data = its status block
// encrypted with its key (status flags, firmware version, and the message id that holds its
// clock), the serial's three bytes and the threshold. It answers the GATT services and
// characteristics that VPBleManager looks up, and checks each unlock for real: the MD5 tag, the
// AES block, its own message id (bytes 1 to 4; the phone may advance byte 0 of an id that is not
// newer than the last one it used), and the PIN for the period of the clock in that id. It answers
// 04 or a refusal, then serves one encrypted audit record and 01, stores the LINK messages pushed
// to it, and takes the disconnect write. As the two-part kind (manufacturer id 185) it also has the
// pass-key tail characteristic, which carries the masked card number. A test may make it go quiet
// (no adverts, yet it takes a connection), leave each connection pending, or refuse a larger MTU.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;

public class GalreVexReader {

    private static final int EVENT_GRANTED = 41;
    private static final int EVENT_REFUSED = 42;

    private static final UUID ACCESS_CONTROL = uuid("2600");
    private static final UUID UNLOCK = uuid("260b");
    private static final UUID AUDIT = uuid("260c");
    private static final UUID MESSAGE_PUSH = uuid("260f");
    private static final UUID PASS_KEY_TAIL = uuid("2612");
    private static final UUID DISCONNECT_SERVICE = UUID.fromString("20039A0C-2008-6E11-00FE-92F0C91059AA");
    private static final UUID DISCONNECT = UUID.fromString("20039A0C-2008-6E11-00FE-92F0C91059AB");

    public final String serial;
    public final boolean twoPart;
    public long clockOffset; // seconds that its clock runs ahead of the server's
    public final List<String> messages = new ArrayList<>();
    public final List<String> unlocks = new ArrayList<>(); // "04" or "80" for each unlock checked
    public int card = -1;
    public int disconnect = -1;
    public boolean answersConnections = true;
    public boolean takesLargerMtu = true;

    private final byte[] key;
    private final int period;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Deque<byte[]> audits = new ArrayDeque<>();
    private byte[] messageId;
    private long idTime;
    private int eventNumber;
    private byte[] tail = new byte[20];
    private byte[] answer = {0};

    public GalreVexReader(String serial) throws Exception {
        JSONObject entry = null;
        for (JSONObject reader : GalreVexServer.readers()) {
            entry = serial.equals(reader.getString("serial_number")) ? reader : entry;
        }
        this.serial = serial;
        twoPart = entry.optBoolean("two_part");
        key = GalreVexServer.hex(entry.getString("reader_app_key"));
        period = entry.getInt("period");
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
                String.format("C0:FF:EE:%02X:%02X:%02X", serial.hashCode() & 0xff, serial.hashCode() >> 8 & 0xff, serial.hashCode() >> 16 & 0xff));
        shadowOf(device).setName(serial);
        shadowOf(device).setGattConnectionInterceptor(this::connect);
    }

    /**
     * Starts its clock, clockOffset seconds off the server's, and advertises from now on.
     */
    public void powerOn() {
        nextMessageId();
        handler.post(new Runnable() {
            @Override
            public void run() {
                advertise();
                handler.postDelayed(this, 500);
            }
        });
    }

    public void stopAdvertising() {
        handler.removeCallbacksAndMessages(null);
    }

    private long clock() {
        return GalreVexServer.now() + clockOffset;
    }

    private void nextMessageId() {
        idTime = Math.max(clock(), idTime + 1);
        messageId = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).putInt((int) idTime).array();
    }

    private void advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        int serialCode = twoPart ? (int) Long.parseLong(serial, 16) : Integer.parseInt(serial) + 0x400000;
        byte[] block = new byte[16];
        block[0] = (byte) (0x03 | (audits.isEmpty() ? 0 : 0x40)); // door closed and locked, audits
        block[1] = 21; // firmware 1.21
        block[2] = 1;
        block[3] = (byte) (twoPart ? serialCode >>> 24 : 0);
        System.arraycopy(messageId, 0, block, 11, 5);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.writeBytes(new byte[] {2, 0x01, 0x06, 3, 0x03, 0x00, 0x26, 23, (byte) 0xFF});
        record.writeBytes(twoPart ? new byte[] {(byte) 185, 0} : new byte[] {(byte) 0xFF, (byte) 0xFF});
        record.writeBytes(GalreVexServer.aes(Cipher.ENCRYPT_MODE, key, block));
        record.writeBytes(new byte[] {(byte) serialCode, (byte) (serialCode >> 8), (byte) (serialCode >> 16), -70});
        record.write(serial.length() + 1);
        record.write(0x09);
        record.writeBytes(serial.getBytes());
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -60, SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
            if (scan.scanFilters() == null || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private void connect(BluetoothGatt gatt) {
        BluetoothGattService access = new BluetoothGattService(ACCESS_CONTROL, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        access.addCharacteristic(new Characteristic(UNLOCK, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE));
        access.addCharacteristic(new Characteristic(AUDIT, BluetoothGattCharacteristic.PROPERTY_READ));
        access.addCharacteristic(new Characteristic(MESSAGE_PUSH, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        if (twoPart) {
            access.addCharacteristic(new Characteristic(PASS_KEY_TAIL, BluetoothGattCharacteristic.PROPERTY_WRITE));
        }
        BluetoothGattService disconnectService = new BluetoothGattService(DISCONNECT_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        disconnectService.addCharacteristic(new Characteristic(DISCONNECT, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        shadowOf(gatt).addDiscoverableService(access);
        shadowOf(gatt).addDiscoverableService(disconnectService);
        ((Gatt) shadowOf(gatt)).defaultMtuOnly = !takesLargerMtu;
        if (answersConnections) {
            shadowOf(gatt).notifyConnection(device.getAddress());
        }
    }

    /**
     * The 27-byte unlock: 00, the server time, the AES block (PIN, phone id, message id, outputs)
     * and five bytes of MD5 over the rest and the key. The two-part kind gets its first 20 bytes
     * in the head and the rest at the end of the tail, after the masked card number.
     */
    private void unlock(byte[] head) {
        byte[] message = head;
        if (twoPart) {
            message = Arrays.copyOf(head, 27);
            System.arraycopy(tail, 13, message, 20, 7);
            ByteBuffer masked = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN);
            card = masked.getInt(0) ^ masked.getInt(4);
        }
        byte[] tag = GalreVexServer.digest("MD5", Arrays.copyOf(message, 22), key);
        byte[] block = GalreVexServer.aes(Cipher.DECRYPT_MODE, key, Arrays.copyOfRange(message, 6, 22));
        String pin = (GalreVexServer.pin(GalreVexServer.hex(key), idTime / (period * 60L)) + "0000").substring(0, 8);
        boolean granted = Arrays.equals(Arrays.copyOf(tag, 5), Arrays.copyOfRange(message, 22, 27))
                && Arrays.equals(block, 11, 15, messageId, 1, 5)
                && GalreVexServer.hex(Arrays.copyOf(block, 4)).equals(pin);
        answer = new byte[] {(byte) (granted ? 0x04 : 0x80)};
        unlocks.add(GalreVexServer.hex(answer));
        // one audit record of two blocks: the event code in byte 10, then the event number
        ByteBuffer record = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        record.putInt(0, (int) clock()).put(10, (byte) (granted ? EVENT_GRANTED : EVENT_REFUSED)).putInt(16, ++eventNumber);
        audits.add(GalreVexServer.aes(Cipher.ENCRYPT_MODE, key, record.array()));
        nextMessageId(); // each message id is good for one try
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * A characteristic of the reader: what the phone writes reaches the reader, and a read gets
     * the reader's answer.
     */
    private class Characteristic extends BluetoothGattCharacteristic {
        private byte[] value = {0};

        Characteristic(UUID uuid, int properties) {
            super(uuid, properties, PERMISSION_READ | PERMISSION_WRITE);
        }

        @Override
        public boolean setValue(byte[] written) {
            if (getUuid().equals(UNLOCK)) {
                unlock(written);
            } else if (getUuid().equals(PASS_KEY_TAIL)) {
                tail = written;
            } else if (getUuid().equals(MESSAGE_PUSH)) {
                messages.add(GalreVexServer.hex(written));
            } else if (getUuid().equals(DISCONNECT)) {
                disconnect = written[0];
            }
            value = written;
            return true;
        }

        @Override
        public byte[] getValue() {
            return getUuid().equals(UNLOCK) ? answer : value;
        }

        void read() {
            if (getUuid().equals(AUDIT)) {
                value = audits.isEmpty() ? new byte[] {0x01} : audits.poll();
            }
        }
    }

    /**
     * The phone's Bluetooth stack under Robolectric: it acknowledges a write later on the main
     * thread, as a real stack does, tells the reader when a read of its characteristic begins, and
     * fails an MTU request to a reader that takes only the default one.
     */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        @RealObject
        private BluetoothGatt gatt;
        private boolean defaultMtuOnly;

        @Implementation
        @Override
        protected boolean requestMtu(int mtu) {
            if (!defaultMtuOnly) {
                return super.requestMtu(mtu);
            }
            getGattCallback().onMtuChanged(gatt, 23, BluetoothGatt.GATT_FAILURE);
            return true;
        }

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            new Handler(Looper.getMainLooper()).post(() -> super.writeCharacteristic(characteristic));
            return true;
        }

        @Implementation
        @Override
        protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
            if (characteristic instanceof Characteristic) {
                ((Characteristic) characteristic).read();
            }
            return super.readCharacteristic(characteristic);
        }
    }
}
