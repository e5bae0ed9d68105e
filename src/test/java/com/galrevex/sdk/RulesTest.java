/*
 * Checks the SDK's rules in isolation under Robolectric, with no server or reader. It covers
 * credential status over time, device log codes worked out from the server clock, and reader
 * status flags. It also covers VPUser field checks, the AES and byte-order helpers, advertisement
 * parsing for two manufacturer ids, and how a stable Bluetooth id is made and stored.
 */
package com.galrevex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    static final String KEY = "000102030405060708090A0B0C0D0E0F";

    /**
     * Sets only the three times that status depends on, so each case below varies just these.
     */
    VPCredential credential(long starttime, long endtime, long expires) {
        VPCredential credential = new VPCredential();
        credential.starttime = starttime;
        credential.endtime = endtime;
        credential.expires = expires;
        return credential;
    }

    @Test
    public void credentialStatusFollowsItsTimes() {
        VPCredential credential = credential(100, 1000, 2000);
        // 500 lies between start 100 and end 1000, so the credential is active. 50 is before the
        // start and 1500 is after the end but before expiry 2000, so both are inactive. 2500 is
        // past expiry.
        assertEquals(VPCredential.ACTIVE, credential.getStatus(500));
        assertEquals(VPCredential.INACTIVE, credential.getStatus(50));
        assertEquals(VPCredential.INACTIVE, credential.getStatus(1500));
        assertEquals(VPCredential.EXPIRED, credential.getStatus(2500));
        assertEquals(VPCredential.EXPIRED, credential.getStatus(0));

        VPCredential permanent = credential(100, VPCredential.DATE_MAX, VPCredential.DATE_MAX);
        assertEquals(VPCredential.ACTIVE, permanent.getStatus(50));
        // Adding 1L keeps the sum in long arithmetic, so one second past DATE_MAX is a real later
        // time.
        assertEquals(VPCredential.EXPIRED, permanent.getStatus(VPCredential.DATE_MAX + 1L));
    }

    @Test
    public void deviceLogCodeWithNoBootTimeFollowsTheServerClock() {
        // Fixes the derived server time at about 5000. When the argument is 0, a credential that
        // ended at 1000 gives 32 and one covering 4000 to 6000 gives 1.
        GalreVexSDK.mServerTime = 5000;
        GalreVexSDK.mServerBoot = Common.getBootTime();
        assertEquals(32, credential(100, 1000, 2000).getDeviceLogCodeUsingStatus(0));
        assertEquals(1, credential(4000, 6000, 7000).getDeviceLogCodeUsingStatus(0));
    }

    @Test
    public void readerStatusAnswersPerFlagUnlessUnknown() {
        VPReader reader = new VPReader("100001", "1.21", -60, -70);
        // The status is a bit mask, so two flags are combined with | and each one is answered
        // separately.
        reader.status = VPReader.READER_STATUS_DOOR_LOCKED | VPReader.READER_STATUS_HAS_AUDITS;
        assertEquals(VPReader.READER_STATUS_YES, reader.getStatus(VPReader.READER_STATUS_HAS_AUDITS));
        assertEquals(VPReader.READER_STATUS_NO, reader.getStatus(VPReader.READER_STATUS_DOOR_PROPPED));
        reader.status = VPReader.READER_STATUS_UNKNOWN;
        assertEquals(VPReader.READER_STATUS_UNKNOWN, reader.getStatus(VPReader.READER_STATUS_DOOR_LOCKED));
    }

    @Test
    public void userChecksNeedTheirFields() {
        VPUser user = new VPUser("Ada", "Lovelace", "GB", "+447700900001", "secret1", 1, null);
        assertTrue(user.hasValidAddParams());
        assertTrue(user.hasValidAuthParams());
        // Verify needs the SMS code, which the constructor left null, so the check passes only
        // after it is set.
        assertFalse(user.hasValidVerifyParams());
        user.sms = "123456";
        assertTrue(user.hasValidVerifyParams());
        user.country = "";
        assertFalse(user.hasValidAddParams());
        user.password = null;
        assertFalse(user.hasValidAuthParams());
        assertTrue(user.hasValidResetParams());
        user.phone = "";
        assertFalse(user.hasValidResetParams());
        assertTrue(user.hasValidBluetooth());
        user.bluetooth = 2;
        assertFalse(user.hasValidBluetooth());
    }

    @Test
    public void aesRoundTripsAndAuditEventNumbersAreLittleEndian() {
        byte[] block = VPUtils.hexStringToByteArray("43150100000000000000000102030405");
        String encrypted = VPUtils.bytesToHex(VPUtils.encryptData(VPUtils.hexStringToByteArray(KEY), block));
        assertFalse(encrypted.equals(VPUtils.bytesToHex(block)));
        assertEquals(VPUtils.bytesToHex(block), VPUtils.decryptData(KEY, encrypted));
        // Bytes 01 02 00 00 read least significant first give 0x00000201, which is 0x0201.
        assertEquals(0x0201, VPUtils.reverseAuditHexEventNumber("01020000"));
    }

    VPPeripheral peripheral(int manufacturerId, String block, String serialBytes) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // The length byte 23 counts everything after it: one type byte 0xFF, two id bytes with the
        // low byte first, the 16-byte encrypted block, three serial bytes and one closing byte.
        record.writeBytes(new byte[] {23, (byte) 0xFF, (byte) manufacturerId, (byte) (manufacturerId >> 8)});
        record.writeBytes(VPUtils.encryptData(VPUtils.hexStringToByteArray(KEY), VPUtils.hexStringToByteArray(block)));
        record.writeBytes(VPUtils.hexStringToByteArray(serialBytes + "BA"));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:01");
        shadowOf(device).setName("100001");
        return new VPPeripheral(new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -60, 0));
    }

    @Test
    public void advertisementsParseForBothVendors() {
        VPPeripheral viz = peripheral(0xFFFF, "03150100000000000000000102030405", "A18641");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures standard output while logging is on, to check that parsing never prints the
        // key; the finally block restores both settings for the tests that follow.
        System.setOut(new PrintStream(printed));
        CustomLog.setShouldLog(true);
        try {
            assertEquals("0102030405", viz.revisedParseAdvertisement(KEY));
        } finally {
            CustomLog.setShouldLog(false);
            System.setOut(out);
        }
        assertFalse("the key is logged", printed.toString().contains(KEY));
        assertEquals("100001", viz.fwSerialNumber);
        assertEquals("1.21", viz._version);
        assertEquals(-70, (int) viz.fwReadRange);

        VPPeripheral twoPart = peripheral(185, "0300005A000000000000000102030405", "A38601");
        assertEquals("0102030405", twoPart.revisedParseAdvertisement(KEY));
        assertEquals("5A0186A3", twoPart.fwSerialNumber);
        assertEquals("1.21", twoPart._version);

        shadowOf(viz._device).setName(null); // a reader that advertises no name
        // A new peripheral made from the same scan result, after the name was cleared, gets a null
        // name.
        assertNull(new VPPeripheral(viz._scan)._name);
    }

    @Test
    public void bluetoothIdIsMadeOnceWhenTheAdapterHasNoAddress() {
        // Sets the fixed placeholder address that Android reports when an app cannot read the real
        // one.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("02:00:00:00:00:00");
        String id = Common.GetBluetooth(RuntimeEnvironment.getApplication());
        // The id made in its place is six uppercase hex pairs. It stays the same on the second
        // call and is stored under SDK_DEVICE_ID in the default preferences.
        assertTrue(id, id.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        assertEquals(id, Common.GetBluetooth(RuntimeEnvironment.getApplication()));
        assertEquals(id, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("SDK_DEVICE_ID", ""));
    }
}
