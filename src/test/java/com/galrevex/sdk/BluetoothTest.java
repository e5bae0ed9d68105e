/*
 * Runs discovery and unlocks end to end under Robolectric against simulated readers and a
 * simulated server. Each test powers on readers, then waits with Phone.runUntil for a callback or
 * a server record. It then checks the callback codes, what the reader recorded and what the server
 * received. The helpers share two result lists. unlock clears them, starts an unlock and waits for
 * the finished callback; timesOut starts an unlock and expects code 805 as the first status.
 */
package com.galrevex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubs.GalreVexReader;
import stubs.GalreVexServer;
import stubs.Phone;

public class BluetoothTest extends SdkTestBase {
    /**
     * Collects every onUnlockReader status, in order of arrival; unlock clears it and timesOut
     * does not.
     */
    final List<VPError> unlocked = new ArrayList<>();
    /**
     * Collects onUnlockReaderFinished statuses; unlock waits until this list is no longer empty.
     */
    final List<VPError> finished = new ArrayList<>();
    final IUnlockReaderCallback unlockCallback = new IUnlockReaderCallback() {
        @Override
        public void onUnlockReader(VPError e, VPCredential credential) {
            unlocked.add(e);
        }

        @Override
        public void onUnlockReaderFinished(VPError e) {
            finished.add(e);
        }
    };

    GalreVexReader reader(String serial) throws Exception {
        Phone.bluetoothOn();
        GalreVexReader reader = new GalreVexReader(serial);
        reader.powerOn();
        return reader;
    }

    /**
     * Starts detecting and runs until the given number of readers show at once.
     */
    List<VPReader> detect(int count) throws Exception {
        AtomicReference<List<VPReader>> found = new AtomicReference<>();
        assertEquals(0, sdk.detectReaders(true, (e, readers) -> found.set(new ArrayList<>(readers))).code);
        // Each callback replaces the stored copy, so this waits until one single callback lists
        // exactly count readers.
        assertTrue(Phone.runUntil(() -> found.get() != null && found.get().size() == count, 10));
        return found.get();
    }

    VPReader find(List<VPReader> readers, String serial) {
        // get throws if no reader has that serial, which fails the test.
        return readers.stream().filter(r -> r.serial_number.equals(serial)).findFirst().get();
    }

    BluetoothDevice device(String serial) {
        // Valid only after the SDK has found this reader, because it reads the found peripheral's
        // device.
        return VPBleManager.getInstance().getFoundPeripherals().get(serial)._device;
    }

    /**
     * Unlocks and runs until the SDK is done with the reader; gives the unlock's status.
     */
    VPError unlock(VPCredential credential) throws Exception {
        unlocked.clear();
        finished.clear();
        assertEquals(0, sdk.unlockReader(credential, unlockCallback).code);
        // Waits for the finished callback, then returns the first unlock status; if the exchange
        // finished without any unlock status, get(0) throws.
        assertTrue(Phone.runUntil(() -> !finished.isEmpty(), 20));
        return unlocked.get(0);
    }

    /**
     * Starts an unlock that gets no answer and runs until it times out.
     */
    void timesOut(VPCredential credential) throws Exception {
        // Because the lists are not cleared here, each test calls this once and with empty lists.
        sdk.unlockReader(credential, unlockCallback);
        assertTrue(Phone.runUntil(() -> !unlocked.isEmpty(), 20));
        assertEquals(805, unlocked.get(0).code);
    }

    @Test
    public void detectReadersDecodesTheStatusOfReadersWithACredentialThenStops() throws Exception {
        // Only the first two readers get credentials, so the third has no secret to decrypt its
        // status with and stays unknown.
        credentials("100001", "100002");
        reader("100001");
        reader("100002");
        reader("5A0186A3");
        List<VPReader> readers = detect(3);
        VPReader plain = find(readers, "100001");
        assertEquals(VPReader.READER_STATUS_YES, plain.getStatus(VPReader.READER_STATUS_DOOR_LOCKED));
        assertFalse(plain.hasAudits);
        assertFalse(plain.hasMessages);
        // True because a pending link for 100002 came with its credential, and the discovery
        // callback sets hasMessages from the stored links.
        assertTrue(find(readers, "100002").hasMessages);
        assertEquals(VPReader.READER_STATUS_UNKNOWN, find(readers, "5A0186A3").status);
        AtomicReference<List<VPReader>> stopped = new AtomicReference<>();
        // Stopping still calls back, with an empty list, and leaves no scan active.
        assertEquals(0, sdk.detectReaders(false, (e, r) -> stopped.set(r)).code);
        assertTrue(stopped.get().isEmpty());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void unlockReaderOpensTheReaderAndReportsToTheServer() throws Exception {
        VPCredential credential = credentials("100001").get("100001").get(0);
        GalreVexReader reader = reader("100001");
        assertEquals(800, unlock(credential).code);
        assertEquals(814, finished.get(0).code);
        assertEquals("04", reader.unlocks.get(0));
        assertEquals(3, reader.disconnect);
        // Audits and device logs are posted after the unlock callbacks, so the test waits for them
        // to reach the server.
        assertTrue(Phone.runUntil(() -> server.received.containsKey("audit") && server.received.containsKey("device_log"), 10));
        assertEquals("100001", server.received.get("audit").get(0).getString("serial"));
    }

    @Test
    public void aTwoPartReaderUnlocksAndGetsTheCardNumber() throws Exception {
        VPCredential credential = credentials("5A0186A3").get("5A0186A3").get(0);
        GalreVexReader reader = reader("5A0186A3");
        assertEquals(800, unlock(credential).code);
        assertEquals(12345678, reader.card);

        sdk.mSecrets.get(credential).cardNum = "4294967296"; // more than the four bytes it is sent in
        // The reader's unlock count stays at one, so the refused attempt never unlocked the
        // reader.
        assertEquals(898, unlock(credential).code);
        assertEquals(1, reader.unlocks.size());
    }

    @Test
    public void aReaderThatNeverShowsTimesOut() throws Exception {
        VPCredential credential = credentials("100001").get("100001").get(0);
        Phone.bluetoothOn();
        // Bluetooth is on, but no reader is powered on, so nothing answers the unlock.
        timesOut(credential);
    }

    @Test
    public void aReaderThatRefusesTheMtuTimesOutAndIsLetGo() throws Exception {
        VPCredential credential = credentials("100001").get("100001").get(0);
        reader("100001").takesLargerMtu = false;
        timesOut(credential);
        // After the timeout, the GATT opened to the reader must have been closed.
        assertTrue(shadowOf(shadowOf(device("100001")).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void aConnectionThatFailsAfterTheTimeoutIsTakenQuietly() throws Exception {
        VPCredential credential = credentials("100001").get("100001").get(0);
        reader("100001").answersConnections = false;
        timesOut(credential);
        // A disconnect that arrives after the timeout must add no unlock status and no finished
        // callback.
        shadowOf(device("100001")).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(1, unlocked.size());
        assertTrue(finished.isEmpty());
    }

    @Test
    public void readersHeardBeforeAnUnlockStillShowWhileTheyAreQuiet() throws Exception {
        VPCredential credential = credentials("100001", "100002").get("100001").get(0);
        List<Integer> shown = new ArrayList<>();
        GalreVexReader first = reader("100001");
        assertEquals(0, sdk.detectReaders(true, (e, readers) -> shown.add(readers.size())).code);
        assertTrue(Phone.runUntil(() -> shown.contains(1), 10));
        GalreVexReader second = reader("100002");
        assertTrue(Phone.runUntil(() -> shown.contains(2), 10));
        first.stopAdvertising();
        second.stopAdvertising();
        // The condition is never true, so this only waits the full 3 units for the silenced
        // readers to drop out of scans.
        Phone.runUntil(() -> false, 3);
        assertEquals(800, unlock(credential).code);
        shown.clear();
        // until five seconds after the unlock, the readers last shown stand in for the quiet ones
        assertTrue(Phone.runUntil(() -> shown.contains(0), 10));
        assertFalse(shown.contains(1));
    }

    @Test
    public void aWrongPinOrKeyIsRefused() throws Exception {
        VPCredential credential = credentials("100001").get("100001").get(0);
        GalreVexReader reader = reader("100001");
        InternalGalreVex secret = sdk.mSecrets.get(credential);
        String key = secret.reader_app_key;
        // All three PINs get the same wrong value, so whichever period the reader is in, the PIN
        // does not match.
        secret.prevPIN = secret.currPIN = secret.nextPIN = "999999";
        VPError refused = unlock(credential);
        assertEquals(898, refused.code);
        assertEquals(900, refused.category);
        assertTrue(Phone.runUntil(() -> server.received.containsKey("device_log"), 10));
        assertTrue(server.received.get("device_log").stream().anyMatch(log -> log.optString("event").endsWith("00000037")));

        secret = sdk.mSecrets.get(credential);
        // Rotates the key by one byte, giving a different key of the same length; "0011…EEFF"
        // becomes "11…EEFF00".
        secret.reader_app_key = key.substring(2) + key.substring(0, 2);
        assertEquals(898, unlock(credential).code);
        assertEquals(List.of("80", "80"), reader.unlocks);
    }

    @Test
    public void aReaderClockInTheNextPeriodUnlocksWithTheNextPin() throws Exception {
        VPCredential credential = credentials("100001").get("100001").get(0);
        GalreVexReader reader = new GalreVexReader("100001");
        // Sets the reader's clock 5 past the PIN expiry. detect runs first so that unlockReader
        // reads the reader's clock from its advertisement instead of using the server time.
        reader.clockOffset = sdk.mSecrets.get(credential).pin_expires - GalreVexServer.now() + 5;
        Phone.bluetoothOn();
        reader.powerOn();
        detect(1);
        assertEquals(800, unlock(credential).code);
        assertTrue(Phone.runUntil(() -> server.received.containsKey("audit"), 10));
        assertTrue(server.received.get("device_log").stream().anyMatch(log -> "next".equals(log.optString("pinType"))));
    }

    @Test
    public void aReaderClockOver900SecondsOffGivesTheBadTimeDeviceLog() throws Exception {
        VPCredential credential = credentials("100001").get("100001").get(0);
        GalreVexReader reader = new GalreVexReader("100001");
        // Puts the reader's clock 1000 behind, beyond the 900 named in the test.
        reader.clockOffset = -1000;
        Phone.bluetoothOn();
        reader.powerOn();
        detect(1);
        assertEquals(800, unlock(credential).code);
        assertTrue(Phone.runUntil(() -> server.received.containsKey("audit"), 10));
        assertTrue(server.received.get("device_log").stream().anyMatch(log -> log.optString("event").endsWith("0000003b")));
    }

    @Test
    public void aSecondReaderUnlocksAndGetsItsPendingLink() throws Exception {
        HashMap<String, List<VPCredential>> credentials = credentials("100001", "100002");
        GalreVexReader reader = reader("100002");
        reader("100001"); // powered on last: the id of 100002 is not newer, so the phone advances it
        assertEquals(800, unlock(credentials.get("100001").get(0)).code);
        assertEquals(800, unlock(credentials.get("100002").get(0)).code);
        // The pending link for 100002 is delivered only during 100002's own unlock, and the reader
        // records it as these two messages.
        assertEquals(List.of("0A0B0C0D0E0F", "1011121314"), reader.messages);
        assertTrue(Phone.runUntil(() -> server.received.containsKey("link_complete"), 10));
        assertFalse(server.readers.get("100002").has("link"));
        // The server no longer holds the link, and the SDK has removed it from mLinks after the
        // link completed.
        assertTrue(sdk.mLinks.isEmpty());
    }
}
