/*
 * Manages Bluetooth LE access to readers as one shared instance: scanning, discovery reports and a
 * single unlock at a time. A main-thread loop runs every second. It reports readers seen recently,
 * restarts a scanner that has gone quiet, times out an unlock that never connects, and stops once
 * neither scanning nor unlocking is wanted. An unlock runs as a chain of GATT callbacks: connect,
 * discover services, request MTU, write the unlock, poll its result, push any LINK messages, poll
 * the audit trail, write the disconnect code, then disconnect. All steps share the m_ fields,
 * which deallocConnect clears per connection and deallocObjects clears entirely.
 */
package com.galrevex.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.telephony.PhoneNumberUtils;

import java.nio.Buffer;
import java.security.SecureRandom;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * This is a singleton that manages all connections to GalreVex readers
 * and the discovery of nearby readers.
 */
public class VPBleManager {
	/**
	 * Delay in milliseconds between two scanLooper passes.
	 */
	private static final int SCAN_LOOP_DELAY = 1000;
	/**
	 * A stored peripheral counts as present while its _last time is less than this many
	 * milliseconds old.
	 */
	private static final int SCAN_LAST_SEEN = 5000;
	/**
	 * An unlock with no live GATT gives up once this many milliseconds have passed since
	 * m_startConnect.
	 */
	private static final int SCAN_LOOP_TIMEOUT = 11000;
	/**
	 * If no scan result has arrived for this many milliseconds, scanLooper stops and restarts the
	 * scanner.
	 */
	private static final int SCAN_LOOP_MISSING = 5500;
	private static final int SCAN_LOOP_MISSING_NEW = 2000;

	/**
	 * Main-thread handler that carries the loop. startScanning starts the loop only while this is
	 * null, and deallocObjects nulls it, so the next scan starts a fresh loop.
	 */
	private Handler m_currentHandler;
	/**
	 * Set in startConnect and cleared by deallocConnect. While non-null, the scan callback will
	 * not start a second connection.
	 */
	private BluetoothDevice m_btLockDevice = null;
	/**
	 * Stays null until onMtuChanged succeeds. scanLooper treats a non-null value as an unlock in
	 * progress that must not be timed out.
	 */
	private BluetoothGatt m_btGatt = null;
	/**
	 * The services and characteristics below are filled in by onServicesDiscovered and reset by
	 * both dealloc methods.
	 */
	BluetoothGattService m_btAccessControlService = null;
	BluetoothGattCharacteristic m_btUnlockCharacteristic = null;
	BluetoothGattCharacteristic m_btUnlockPassKeyTailCharacteristic = null;
	BluetoothGattCharacteristic m_btAuditTrailCharacteristic = null;
	BluetoothGattCharacteristic m_btMessagePushCharacteristic = null;
	BluetoothGattService m_btDisconnectService = null;
	BluetoothGattCharacteristic m_btDisconnectCharacteristic = null;
	/**
	 * Every enabled, discovering and scanner check in this class goes through this one adapter.
	 */
	private BluetoothAdapter m_btAdaptor;
	/**
	 * Receives unlock status, audit, LINK completion and device-log events for the current unlock.
	 */
	private IInternalBLECallback m_BluetoothCallback;
	/**
	 * Registered by startDiscovery. scanLooper and stopScanning send reader lists to it.
	 */
	private IInternalDiscoverReadersCallback m_DiscoveryCallback;
	/**
	 * True only during a discovery session. startUnlock does not set it, so after a one-off unlock
	 * the scanner and loop shut down.
	 */
	private boolean m_scanning;
	/**
	 * True from startUnlock until deallocConnect or deallocObjects runs.
	 */
	private boolean m_unlocking;
	/**
	 * Set on timeout or when discovery stops. It keeps the scan callback from connecting, and it
	 * makes onMtuChanged disconnect at once.
	 */
	private boolean m_aborting;
	/**
	 * Guards onUnlockStatus. Each path that reports a status checks it first, so an unlock reports
	 * at most once. startUnlock resets it.
	 */
	private boolean m_returnedUnlock;
	/**
	 * First byte of the last message id sent. writeUnlock increments it when an advertised id is
	 * not newer than the last one sent.
	 */
	private byte m_lastTimebyte=0;
	/**
	 * LINK messages as hex strings, taken by splitting the link's comma-separated list.
	 * sendNextLinkMessage walks them with m_messageIndex.
	 */
	private String[] m_currentMessages;

	private int m_messageIndex;
	private InternalLink m_currentLink;
	private String m_currentUUID;
	private VPPeripheral m_currentPeripheral;
	/**
	 * Server time passed to startUnlock. It is packed into the unlock payload and compared with
	 * the reader time.
	 */
	private long m_currentTime;
	/**
	 * Reader time passed to startUnlock. It chooses the previous, current or next PIN and is
	 * checked against server time.
	 */
	private long rolloverReferenceTime;
	/**
	 * Keyed by advertised name. A newer advertisement from the same reader replaces the older
	 * entry. The scan callback and scanLooper both lock on this map.
	 */
	private static HashMap<String, VPPeripheral> foundPeripherals = new HashMap<String, VPPeripheral>();
	/**
	 * The last reader list reported. It is shown instead of an empty fresh list for a short time
	 * after an unlock.
	 */
	private List<VPReader> cacheReaders = new ArrayList<>();
	/**
	 * Set by the scan callback whenever a result is stored. The next looper pass replaces
	 * cacheReaders and clears it.
	 */
	public static boolean scanLock=false;
	private static VPBleManager instance = null;

	/**
	 * This service UUID also serves as the scan filter, so only advertisements carrying it are
	 * reported.
	 */
	private String ACCESS_CONTROL_SERVICE_UUID = "00002600-0000-1000-8000-00805f9b34fb";
	private String UNLOCK_PASSKEY_CHARACTERISTIC_UUID = "0000260b-0000-1000-8000-00805f9b34fb";
	private String UNLOCK_PASSKEY_PAIR_TAIL_CHARACTERISTIC_UUID = "00002612-0000-1000-8000-00805f9b34fb";
	private String AUDIT_TRAIL_CHARACTERISTIC_UUID = "0000260c-0000-1000-8000-00805f9b34fb";
	private String MESSAGE_PUSH_CHARACTERISTIC_UUID = "0000260f-0000-1000-8000-00805f9b34fb";// message push characteristic
	private String LOCK_COMPLETE_CHARACTERISTIC_UUID = "00002610-0000-1000-8000-00805f9b34fb";
	private String DISCONNECT_SERVICE_UUID = "20039A0C-2008-6E11-00FE-92F0C91059AA";
	private String DISCONNECT_CHARACTERISTIC__UUID = "20039A0C-2008-6E11-00FE-92F0C91059AB";

	/**
	 * Message-id value last sent, read as a little-endian 32-bit number. A later id must be
	 * greater, or its first byte is bumped.
	 */
	private long m_lastTimestamp = 0;
	private String messageId = "";
	/**
	 * PIN and type chosen by writeUnlock. recordAudit copies them into the device log.
	 */
	private String pinToUse = "";

	private final String PIN_PREVIOUS = "previous";
	private final String PIN_CURRENT = "current";
	private final String PIN_NEXT = "next";

	private String pinType = PIN_PREVIOUS;

	/**
	 * Time of the last scan result or scan start. scanLooper restarts scanning when it is too old.
	 */
	private long m_lastScan = 0;
	/**
	 * Start time for the unlock timeout in scanLooper.
	 */
	private long m_startConnect = 0;
	/**
	 * Raw audit hex last handled. A repeated read of the same value is ignored.
	 */
	private String m_lastAudit = "";
	/**
	 * Set when an unlock payload is built. For SCAN_LAST_SEEN after that, the looper may report
	 * cacheReaders instead of an empty list.
	 */
	private long m_lastUnlock = 0;

	/**
	 * Set when the reader rejects an unlock. It goes out with the next device log, and that
	 * logging code then resets it.
	 */
	private boolean isUnlockRejected = false;
    /**
     * False from startUnlock until deallocObjects runs.
     */
    private boolean isCleanUpComplete = true;

	/**
	 * don't call this constructor; use the singleton
	 */
	protected VPBleManager(){
		// The adapter is fetched once when the single instance is built.
		m_btAdaptor = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * @return the singleton reference
	 */
	protected static VPBleManager getInstance(){
		// Created on first call. Every caller and callback after that shares this one object and
		// its state.
		if(instance == null){
			instance = new VPBleManager();
		}
		return instance;
	}

    /**
     * Head and tail of the two-part unlock write, 20 bytes each. Only deallocConnect clears them,
     * so they can be filled once per connection.
     */
    ByteBuffer pinDataJCI = ByteBuffer.allocate(20);
    ByteBuffer tailDataJCI = ByteBuffer.allocate(20);

	/**
	 * Card number with separators removed. The two-part write parses it as a decimal int. The
	 * initial value of cardNumber_int is overwritten before use.
	 */
	private String cardNumber = "";
	private int cardNumber_int = 0x11223344;

	/**
	 * Start the unlock message and let it run
	 */
	public VPError startUnlock(InternalGalreVex a_currentGalreVex,
														 String messageId,
														 InternalLink a_currentLink,
														 long serverTime,
														 IInternalBLECallback a_BluetoothCallback,
														 long readerTime){
        // Returns an error before changing any state if Bluetooth is off or busy, or if another
        // unlock holds m_currentGalreVex. Otherwise it records the unlock and either connects at
        // once or leaves the connect to the scan callback.
        CustomLog.printOutJson("newversion unlock " + messageId);

		// Stays false until deallocObjects completes a full cleanup.
		isCleanUpComplete = false;
		this.rolloverReferenceTime = readerTime; //time to use for rollover detection

		if(!m_btAdaptor.isEnabled()) return new VPError(808, "Bluetooth is not enabled; enable bluetooth prior to attempting this operation.", 900);
		if(m_btAdaptor.isDiscovering()) return new VPError(809, "Bluetooth is already busy on this device.", 900);
		CustomLog.d("GALREVEX_SDK", "****** Preparing to try to unlock Reader "+a_currentGalreVex.serial_number+" ***************");
		if(m_currentGalreVex != null) return new VPError(810, "Another unlock is in progress", 900);
		// Starting the scanner here does not set m_scanning. When this unlock ends, the looper or
		// disconnect path therefore stops scanning as well.
		if(!m_scanning){
			if(!startScanning()){
				return new VPError(812, "We had an error trying to scan for your reader.", 900);
			}
		}
		// scanLooper measures the unlock timeout from here.
		m_startConnect = System.currentTimeMillis();
		m_BluetoothCallback = a_BluetoothCallback;
		// A null link means no LINK messages are pushed after the unlock.
		m_currentMessages = (a_currentLink==null)?null:a_currentLink.messages.split(",");
		m_messageIndex = 0;
		m_currentUUID = messageId;
		m_currentLink = a_currentLink;
		m_currentTime = serverTime;
		m_returnedUnlock = false;
		m_aborting = false;
		m_unlocking = true;
		// Set last, because the scan callback treats a non-null value as a pending unlock to
		// connect for.
		m_currentGalreVex = a_currentGalreVex;
		cardNumber = PhoneNumberUtils.stripSeparators(a_currentGalreVex.cardNum);
		// The map is keyed by advertised name, so the reader's serial number finds its latest
		// advertisement.
		VPPeripheral p = foundPeripherals.get(m_currentGalreVex.serial_number);
		// A peripheral is used straight from the map only during a discovery session. Otherwise,
		// or if it is missing, the scan callback connects when it is heard, and scanLooper times
		// out after SCAN_LOOP_TIMEOUT.
		if(m_scanning && p != null){
			// connect right away to a reader we have already heard
			stopScanning(573);

			// The event field is phone time in seconds, in hex, followed by the event code padded
			// to 8 hex digits. For example, 37 becomes "25" and then "00000025".
			String strHexPhoneTime = Long.toHexString(System.currentTimeMillis() / 1000);
			String strHexEventTime = Integer.toHexString(37);
			CustomLog.printOutJson("hexed phone time " + strHexPhoneTime);
			CustomLog.printOutJson("hexed event code time " + strHexEventTime);

			while (strHexEventTime.length() < 8) {
				strHexEventTime = "0" + strHexEventTime;
			}

			// This log always records the current PIN and type, even though writeUnlock may later
			// pick the previous or next one.
			DeviceLog dl = new DeviceLog().setPin(a_currentGalreVex.currPIN)
					.setServerTime(Long.toString(serverTime))
					.setPhoneTime(System.currentTimeMillis())
					.setReaderName(a_currentGalreVex.reader)
					.setReaderSite(a_currentGalreVex.name)
					.setReaderSerial(a_currentGalreVex.serial_number)
					.setReaderTime(Long.toString(readerTime))
					.setPinExpires(Long.toString(a_currentGalreVex.pin_expires))
					.setPinType(PIN_CURRENT)
					.setType("bluetooth")
					.setReaderSignalStrength(Integer.toString(p._rssi))
					.setReaderFirmware(p._version)
					.setEvent(strHexPhoneTime+strHexEventTime);
			// The rejection flag from the last unlock goes with this log and is then cleared.
			m_BluetoothCallback.onCreateDeviceLog(new VPError(700, "New Device Log Created", 901), dl.createDeviceLog(), isUnlockRejected);
			isUnlockRejected = false;
			startConnect(p);
		}
		// Success means only that the unlock has started. The result arrives later through
		// onUnlockStatus.
		return GalreVexSDK.RET_BT_SUCCESS;
	}

	private void startConnect(VPPeripheral peripheral) {
        CustomLog.printOutJson("startConnect " + peripheral.toString());
		// The advertisement is parsed with the reader's app key before connecting. writeUnlock
		// later reads messageID and other fields from this peripheral.
		this.m_currentPeripheral = peripheral;
		m_currentPeripheral.revisedParseAdvertisement(m_currentGalreVex.reader_app_key);
        m_btLockDevice = m_currentPeripheral._device;

		CustomLog.printOutJson("m_currentPeripheral " + m_currentPeripheral.toString());

        CustomLog.d("GALREVEX_SDK","Reader connecting GATT ");

        CustomLog.d("GALREVEX_SDK","adding additional delay for dropped connections");
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // With autoConnect false this is a direct connection attempt. Every later step
                // arrives in mGattPingCallbackforUnlock.
                m_btLockDevice.connectGatt(null, false, mGattPingCallbackforUnlock);
            }
        }, 100);
	}

	/**
	 * Schedules the next scanLooper pass on the main thread.
	 */
	private void continueLooper(){
		// Each pass schedules the next one. The loop stops only when a pass takes a deallocObjects
		// branch without calling this.
		if(m_currentHandler==null){
			m_currentHandler = new Handler(Looper.getMainLooper());
		}
		m_currentHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs through getInstance, so the pass acts on the shared instance.
				VPBleManager.getInstance().scanLooper();
			}
		},SCAN_LOOP_DELAY);
	}

	/**
	 * Periodic pass: times out a stalled unlock, restarts a scan that has gone quiet,
	 * shuts everything down when neither unlocking nor scanning, and otherwise
	 * reports the recently seen readers back to the app.
	 */
	private void scanLooper(){
		long now = System.currentTimeMillis();
		CustomLog.d("GALREVEX_LOOPER","Reader scanLooper");
		// Both ages are in milliseconds. m_startConnect belongs to the current unlock, and
		// m_lastScan is the last result or scan start.
		long connectTimeout = now - m_startConnect;
		long scanDuration = now - m_lastScan;

		// Connecting operation, lets look for edge cases to do something weird, else wait
		if(m_unlocking && m_btLockDevice != null && m_btGatt != null){
			// Middle of a scan, connect, or transmit - so lets just keep waiting
			CustomLog.d("GALREVEX_LOOPER","Reader Middle of an unlock");
			continueLooper();
		} else if(m_unlocking && connectTimeout > SCAN_LOOP_TIMEOUT){
			// Lets timeout
			CustomLog.d("GALREVEX_LOOPER","Reader Timeout trying to unlock SCAN_LOOP_TIMEOUT");
			if(!m_returnedUnlock){
				m_BluetoothCallback.onUnlockStatus(new VPError(805,"We could not detect this reader. It is out of range or not advertising.",900));
			}
			m_returnedUnlock = true;
			// Aborting keeps a late connection from going on: onMtuChanged will disconnect it.
			m_aborting = true;
			deallocConnect();
			if(m_scanning) {
				CustomLog.d("GALREVEX_LOOPER","Reader We were scanning so going back to that");
				// keep going back to scanning if that's what we started out with
				continueLooper();
			} else {
				CustomLog.d("GALREVEX_LOOPER","Reader We were not scanning so go home");
				// We are not unlocking or scanning, we need to just give up after cleaning everything up
				deallocObjects();
			}
		} else if(scanDuration > SCAN_LOOP_MISSING){
			instance.stopScanning(190);
			instance.startScanning();
			CustomLog.d("GALREVEX_LOOPER","Reader We haven't seen any readers in a while, restart");
			continueLooper();
		} else if(!m_unlocking && !m_scanning){
			// We are not unlocking or scanning, we need to just give up after cleaning everything up
			CustomLog.d("GALREVEX_LOOPER","Reader We are not connecting or scanning anymore so give up");
			instance.stopScanning(196);
			deallocObjects();
		} else if(!m_unlocking && m_scanning){
			// Holding the map lock keeps the scan callback from inserting while readers are
			// collected.
			synchronized (foundPeripherals) {
				List<VPReader> readers = new ArrayList<>();
				CustomLog.printOutJson("internal discover readers foundperipherals size " + foundPeripherals.values().size());
				int i=0;
				for (VPPeripheral p : foundPeripherals.values()) {
					// If the reader was seen within the SCAN_LAST_SEEN period, create a reader and add it to the return list
					if (p._last + SCAN_LAST_SEEN > now) {
						CustomLog.printOutJson("newversion vpreader");
						VPReader r = new VPReader(p._name, p._version, p._rssi, p._thresh);
						r.rawstatus = p._rawstatus;
						readers.add(r);
					}
					// The counter and this check are used only for logging.
					i++;
					CustomLog.printOutJson("internal discover readers i value" + i + " last value " + (foundPeripherals.values().size()-1));
					if(i==foundPeripherals.size()){
						CustomLog.printOutJson("");
					}
				}
				CustomLog.printOutJson("internal discover readers foundPeripherals " + foundPeripherals.size());
				CustomLog.printOutJson("internal discover readers readers " + readers.size());
				CustomLog.printOutJson("internal discover readers called in looper");
				// The cache is seeded once with whatever the first reporting pass finds.
				if(cacheReaders.isEmpty()){
					cacheReaders.addAll(readers);
				}
				// New scan results arrived since the last pass, so the cache is refreshed from
				// this pass.
				if(scanLock){
					cacheReaders.clear();
					cacheReaders.addAll(readers);
				}
				scanLock=false;
				CustomLog.printOutJson("internal synchronized foundPeripherals in continuelooper lock is false");
				// Every stored reader is stale. Within SCAN_LAST_SEEN of an unlock the cached list
				// is sent instead of an empty one. For example, with the unlock at 10000 and now
				// at 13000, 15000 > 13000, so the cache is used.
				if(readers.isEmpty() && !foundPeripherals.values().isEmpty()){
					CustomLog.printOutJson("onDiscoverReaders cacheReaders " + cacheReaders.size());
					CustomLog.printOutJson("onDiscoverReaders foundPeripherals " +foundPeripherals.values().toString() );
					List<VPReader> tempReaders = new ArrayList<VPReader>();
					for (VPPeripheral p : foundPeripherals.values()) {
						CustomLog.printOutJson("onDiscoverReaders tempreaders loop");
						CustomLog.printOutJson("onDiscoverReaders tempreaders loop " + p._last);
						CustomLog.printOutJson("onDiscoverReaders tempreaders loop " + SCAN_LAST_SEEN);
						CustomLog.printOutJson("onDiscoverReaders tempreaders loop " + now);
						CustomLog.printOutJson("onDiscoverReaders tempreaders loop " + (p._last + SCAN_LAST_SEEN));
						CustomLog.printOutJson("onDiscoverReaders tempreaders loop " + (p._last + SCAN_LAST_SEEN > now));
						// If the reader was seen within the SCAN_LAST_SEEN period, create a reader and add it to the return list
						if (p._last + SCAN_LAST_SEEN > now) {
							VPReader r = new VPReader(p._name, p._version, p._rssi, p._thresh);
							r.rawstatus = p._rawstatus;
							tempReaders.add(r);
						}
					}
					CustomLog.printOutJson("onDiscoverReaders last unlock " + m_lastUnlock);
					CustomLog.printOutJson("onDiscoverReaders last unlock "+ (m_lastUnlock + SCAN_LAST_SEEN));
					CustomLog.printOutJson("onDiscoverReaders last unlock "+ now);
					CustomLog.printOutJson("onDiscoverReaders last unlock "+ ((m_lastUnlock + SCAN_LAST_SEEN) <=now ? false: true));
					if((m_lastUnlock + SCAN_LAST_SEEN) > now) {
						m_DiscoveryCallback.onDiscoverReaders(cacheReaders);
					}else{
						m_DiscoveryCallback.onDiscoverReaders(readers);
					}
				}else{
					CustomLog.printOutJson("onDiscoverReaders readers "+ readers.toString());
					m_DiscoveryCallback.onDiscoverReaders(readers);
				}
			}
			CustomLog.d("GALREVEX_LOOPER","Reader Sending found readers back to the app");
			// We're still going so we'll call it back after sending back out
			continueLooper();
		} else {
			CustomLog.d("GALREVEX_LOOPER","Reader Still scanning or connecting so wait longer");
			// Still connecting and not timed out, so continue the loop
			continueLooper();
		}
	}

	/**
	 * Writes the next LINK message to the message push characteristic.
	 */
	protected void sendNextLinkMessage(){
        // Sends the message at m_messageIndex and advances. After the last one it nulls
        // m_currentMessages, so the next write completion reports onCompleteLink. For example,
        // "a,b" takes two calls, and the second leaves the index at 2 and the array null.
        CustomLog.printOutJson("send next link message");
		byte[] bluetooth_bytes = VPUtils.hexStringToByteArray(m_currentMessages[m_messageIndex++]);
		m_btMessagePushCharacteristic.setValue(bluetooth_bytes);
        CustomLog.printOutJson("send next link message " + Arrays.toString(bluetooth_bytes));
		// The push characteristic uses no-response writes, but completion still comes to
		// onCharacteristicWrite, which calls this again.
		boolean sent = m_btGatt.writeCharacteristic(m_btMessagePushCharacteristic);
		CustomLog.d("GalreVexLINK","Trying to message push characteristic: index= "+m_messageIndex+" good= "+sent);

		if(m_messageIndex >= m_currentMessages.length){
			m_currentMessages = null;
		}
	}

	/**
	 * Stores each advertisement that has manufacturer data and connects when it matches the
	 * pending unlock.
	 */
	private ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			super.onScanResult(callbackType, result);
			// Every result counts as activity for the looper's restart check, even one that is not
			// stored.
			m_lastScan = System.currentTimeMillis();
			VPPeripheral pnow = new VPPeripheral(result);

			synchronized(foundPeripherals) {
				if(pnow._ms_data_bytes!=null) {
					scanLock=true;
					CustomLog.printOutJson("ondiscoverreaders internal synchronized foundPeripherals in scanCallback lock is true "+ m_lastScan);
					pnow._last=m_lastScan;
					// The name is the key, so a reader's newest advertisement replaces the older
					// one together with its last-seen time.
					foundPeripherals.put(pnow._name, pnow);
				}else{
					CustomLog.printOutJson("current peripheral bytes are null, manufacturer id or advertisement maybe wrong");
				}
			}
			// Connects only while an unlock is pending for this serial, no device is connecting
			// yet, and the unlock was not aborted. The m_btLockDevice check keeps repeated
			// advertisements from starting a second connect.
			if(m_currentGalreVex != null && m_currentGalreVex.serial_number.equals(pnow._name) && m_btLockDevice == null && !m_aborting){
				// A one-off unlock stops the scanner. During a discovery session scanning keeps
				// running.
				if(!m_scanning){
					instance.stopScanning(122);
				}
				startConnect(pnow);
			}
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			super.onBatchScanResults(results);
			CustomLog.d("GALREVEX_SDK","Reader onBatchScanResults "+results.size());
		}

		@Override
		public void onScanFailed(int errorCode) {
			super.onScanFailed(errorCode);
			CustomLog.d("GALREVEX_SDK","Reader onScanFailed "+errorCode);
		}
	};

	/**
	 * The checks ending in 808 to 811 apply only when starting. Stopping is refused only if a
	 * different callback than the registered one asks to stop.
	 */
	public VPError startDiscovery(boolean start,
																IInternalDiscoverReadersCallback a_DiscoveryCallback){
		if(!m_btAdaptor.isEnabled() && start) return new VPError(808,"Bluetooth is not enabled; enable bluetooth prior to attempting this operation.", 900);
		if(m_btAdaptor.isDiscovering() && start) return new VPError(809, "Bluetooth is already busy on this device.", 900);
		if(m_currentGalreVex != null && start) return new VPError(810, "Another unlock is in progress", 900);
		if(m_DiscoveryCallback != null && start) return new VPError(811, "Another scanning for readers.", 900);
		if(m_DiscoveryCallback != null && m_DiscoveryCallback != a_DiscoveryCallback && !start) {
            String strCallback = m_DiscoveryCallback == null ? "null" : m_DiscoveryCallback.toString();
            CustomLog.printOutJson("mDiscoveryCallback " + m_DiscoveryCallback.toString());
            CustomLog.printOutJson("strCallback " + strCallback);
            CustomLog.printOutJson("parameter callback " + a_DiscoveryCallback);
            return new VPError(813, "You can only stop using the same callback you used to start.", 900);
        }
		if(!start){
			// While an unlock runs, clearing m_scanning lets the unlock finish. The looper or
			// disconnect path then shuts everything down.
			if (m_unlocking) {
				//unlocking flag will keep scanning until a timeout, but we can designate that we don't
				//want to use it after this last time
				m_scanning = false;
			} else {
				CustomLog.printOutJson("scanning must be disabled");
				// Aborting keeps the scan callback from reconnecting. deallocObjects then drops
				// the handler so the loop ends.
				m_aborting = true;
				instance.stopScanning(647);
				deallocObjects();
			}
		} else {
			// The callback is stored only after scanning starts, so a failed start leaves
			// discovery unregistered.
			if(!startScanning()){
				return new VPError(812, "We had an error trying to scan for your reader.", 900);
			}
			m_DiscoveryCallback = a_DiscoveryCallback;
			m_scanning = true;
		}
		return GalreVexSDK.RET_BT_SUCCESS;
	}

	/**
	 * Returns true once a filtered scan is started. Any exception gives false, which callers turn
	 * into error 812.
	 */
	public boolean startScanning(){

		try{
			// The scanner is null when Bluetooth is off, and that also gives false.
			BluetoothLeScanner btelescan = m_btAdaptor.getBluetoothLeScanner();
			if(btelescan==null){
				return false;
			}

            System.out.println("GalreVexSDK.lowPowerScan " + GalreVexSDK.lowPowerScan );
			// GalreVexSDK.lowPowerScan chooses between the low-power and low-latency scan modes.
			int scanMode = (GalreVexSDK.lowPowerScan?ScanSettings.SCAN_MODE_LOW_POWER:ScanSettings.SCAN_MODE_LOW_LATENCY);
			ScanSettings settings = new ScanSettings.Builder()
						.setScanMode(scanMode)
						.setReportDelay(0)
						.build();

			ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString(ACCESS_CONTROL_SERVICE_UUID))).build();

			List<ScanFilter> filters = new ArrayList<>();
			filters.add(filter);

            System.out.println("GalreVexSDK scanMode " + scanMode);

			// The first scan after a full cleanup starts the looper.
			if(m_currentHandler==null){
				m_currentHandler = new Handler(Looper.getMainLooper());
				continueLooper();
			}

			// Resetting this keeps the looper from restarting a scan that has only just begun.
			m_lastScan = System.currentTimeMillis();
			btelescan.startScan(filters, settings, scanCallback);
			CustomLog.printOutJson("ondiscoverreaders startScanning last scan " + m_lastScan);
			return true;
		} catch(Exception e){
			return false;
		}
	}

	/**
	 * Flushes and stops the scan, then sends an empty list to the discovery callback. The int is
	 * only written to the log.
	 */
	public boolean stopScanning(int line){
		try {
			BluetoothLeScanner btelescan = m_btAdaptor.getBluetoothLeScanner();
			if (btelescan == null) return false;

			btelescan.flushPendingScanResults(scanCallback);
			btelescan.stopScan(scanCallback);
			List<VPReader> readers = new ArrayList<VPReader>();	
			// With no discovery callback registered, this throws after the scan has already
			// stopped, and the method returns false.
			m_DiscoveryCallback.onDiscoverReaders(readers);
			CustomLog.printOutJson("internal discover readers called in stop scanning on line " + line + " it will return 0");
			return true;
		} catch(Exception e){
			return false;
		}
	}

    /**
     * These choose the byte written to the disconnect characteristic. Both dealloc methods reset
     * them to false.
     */
    public boolean m_forceAdmin = false;
    public boolean m_forceReset = false;

	/**
	 * Non-null exactly while an unlock is in progress. The scan callback and both start methods
	 * check it.
	 */
	public InternalGalreVex m_currentGalreVex;

	/**
	 * Callback chain for one unlock connection. Each step's completion starts the next, from
	 * connection through service discovery, MTU, writes and reads to the final disconnect.
	 */
	private BluetoothGattCallback mGattPingCallbackforUnlock = new BluetoothGattCallback(){
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			CustomLog.d("GALREVEX_SDK","Reader Gatt onConnectionStateChange - status "+status);
			CustomLog.d("GALREVEX_SDK","Reader Gatt onConnectionStateChange - newState "+newState);
			switch (newState){
				case BluetoothProfile.STATE_CONNECTED:
					// Once connected, the scan is stopped before service discovery begins.
					instance.stopScanning(236);
					CustomLog.d("GALREVEX_SDK","Reader newState STATE_CONNECTED");
					try {
						gatt.discoverServices();
					} catch(Exception e){
						CustomLog.d("GALREVEX_SDK","Reader Gatt discoverServices error");
						gatt.close();
					}
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
					CustomLog.printOutJson("internal discover readers disconnectgatt line 233");
					disconnectGatt(gatt);
					// kick off the scan again after disconnect
					instance.startScanning();
					break;
				default:
					break;
			}
		}

		// Ends a connection. It closes the GATT, reports error 801 if no status was sent yet, and
		// clears the connection state. Then it resumes or stops scanning and reports that
		// communication is finished. onMtuChanged also calls it.
		public void disconnectGatt(BluetoothGatt gatt){
			CustomLog.d("GALREVEX_SDK","Reader newState STATE_DISCONNECTED");
			try {
				gatt.close();
			} catch(Exception e){
				CustomLog.d("GALREVEX_SDK","Reader Gatt close error");
			}
			if(!m_returnedUnlock){
				m_BluetoothCallback.onUnlockStatus(new VPError(801, "We lost connection to the reader. Please try again.", 900));
				m_returnedUnlock = true;
			}
			// deallocConnect keeps m_scanning and the discovery callback, so a discovery session
			// carries on.
			deallocConnect();
			if(m_scanning){
				/*
				 * m_scanning will be true if we are in the middle of a discovery session, consisting of periodic
				 * scan session that will not stop until the flag is disabled.  If this flag is FALSE, then the
				 * unlock call was a one-off and we can now turn off the scanner.
				 */
				instance.startScanning();
			} else {
				instance.stopScanning(279);
			}
			// Null-checked because the callback is read after cleanup.
			if(m_BluetoothCallback != null) m_BluetoothCallback.onBLECommunicationFinished(new VPError(814, "Bluetooth connection finished.", 901));
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			CustomLog.d("GALREVEX_SDK","Reader in discovery "+status);
			try {
				for (BluetoothGattService gattService : gatt.getServices()) {
				    CustomLog.printOutJson("gatt services " + gattService.getUuid());
					for(BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()){
                        CustomLog.printOutJson("gatt characteristics of service: " + gattService.getUuid() + " " + gattCharacteristic.getUuid());
					}

				}

				m_btAccessControlService = gatt.getService(UUID.fromString(ACCESS_CONTROL_SERVICE_UUID));
				m_btDisconnectService = gatt.getService(UUID.fromString(DISCONNECT_SERVICE_UUID));
				if (m_btAccessControlService != null && m_btDisconnectService != null) {
					m_btUnlockCharacteristic = m_btAccessControlService.getCharacteristic(UUID.fromString(UNLOCK_PASSKEY_CHARACTERISTIC_UUID));
					m_btAuditTrailCharacteristic = m_btAccessControlService.getCharacteristic(UUID.fromString(AUDIT_TRAIL_CHARACTERISTIC_UUID));
                    CustomLog.printOutJson("m_btUnlockCharacteristic " + m_btUnlockCharacteristic.getUuid());
					m_btUnlockPassKeyTailCharacteristic = m_btAccessControlService.getCharacteristic(UUID.fromString(UNLOCK_PASSKEY_PAIR_TAIL_CHARACTERISTIC_UUID));
					CustomLog.printOutJson("m_btUnlockPassKeyTailCharacteristic == null" + (m_btUnlockPassKeyTailCharacteristic==null));
					CustomLog.printOutJson("newversion check version "  + m_currentPeripheral.toString());


					m_btMessagePushCharacteristic = m_btAccessControlService.getCharacteristic(UUID.fromString(MESSAGE_PUSH_CHARACTERISTIC_UUID));
					CustomLog.printOutJson("m_btMessagePushCharacteristic " + m_btMessagePushCharacteristic.getUuid());
					// No-response writes let LINK messages and the disconnect code go out without
					// waiting for the reader to confirm.
					m_btMessagePushCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					m_btDisconnectCharacteristic = m_btDisconnectService.getCharacteristic(UUID.fromString(DISCONNECT_CHARACTERISTIC__UUID));
					m_btDisconnectCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				}
				// The unlock is written only from onMtuChanged, so the connection waits for this
				// answer. The 27-byte single-part payload exceeds the 20-byte payload of the
				// default 23-byte MTU.
				gatt.requestMtu(50);
			} catch(Exception e){
				CustomLog.d("GALREVEX_SDK","Reader Gatt requestMtu error");
				e.printStackTrace();
				gatt.close();
			}
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			if(status == BluetoothGatt.GATT_SUCCESS){
				try {
					m_btGatt = gatt;
					if (m_aborting) {
						CustomLog.printOutJson("internal discover readers disconnectgatt line 340");
						disconnectGatt(gatt);
						return;
					}
					// readers with a pass key tail characteristic take the unlock in two parts
					if (m_btUnlockPassKeyTailCharacteristic == null) {
						writeUnlock(false);
					} else {
						writeUnlock(true);
					}
				} catch(Exception e){
					CustomLog.d("GALREVEX_SDK","Reader Gatt onMtuChanged error");
					e.printStackTrace();
					if(!m_returnedUnlock){
						m_BluetoothCallback.onUnlockStatus(new VPError(898, "We could not unlock this reader. You have a bad credential or configuration issue.", 900));
						m_returnedUnlock = true;
					}
					disconnectGatt(gatt);
				}
			} else {
				// A failed MTU change closes the GATT without reporting a status. m_btGatt stays
				// null, so the looper's timeout applies.
				gatt.close();
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if(characteristic.getUuid().compareTo(UUID.fromString(UNLOCK_PASSKEY_CHARACTERISTIC_UUID))==0){
				byte [] byteChar = characteristic.getValue();
				CustomLog.d("onCharacteristicRead",  characteristic.getUuid().toString());
				CustomLog.d("onCharacteristicRead",  Arrays.toString(characteristic.getValue()));
				String response = VPUtils.bytesToHex(byteChar);
				CustomLog.d("Reader onCharacteristicRead unlock: ",""+response);

				// A leading "04" means success (800/901). Anything else is 898 and marks the
				// unlock rejected. A reply starting with hex digit 8, first byte 0x80 to 0x8F,
				// raises the category to 900.
				if (response.startsWith("00")) { // result not ready yet, read again
					gatt.readCharacteristic(characteristic);
				} else {
					if(!m_returnedUnlock){
						int errcode=800;
						String errmsg="Reader successfully unlocked.";
						int errcat=901;

						if (!response.startsWith("04")) {
							errcode = 898;
						}

						if (!response.startsWith("04")) {
							errmsg = "We could not unlock this reader. You have a bad credential or configuration issue.";
						}

						if (response.startsWith("8")) { errcat = 900; }

						if(errmsg.equals("We could not unlock this reader. You have a bad credential or configuration issue.")) {
							isUnlockRejected = true;
						}
						CustomLog.printOutJson("bluetooth unlock code" + errcode);
						m_BluetoothCallback.onUnlockStatus(new VPError(errcode, errmsg, errcat));
					}
					m_returnedUnlock = true;
					// After the result, any LINK messages go first. Their completion reads the
					// audit trail. Without messages the audit trail is read at once.
					if(m_currentMessages != null && m_btMessagePushCharacteristic != null){
						sendNextLinkMessage();
					} else if(m_btAuditTrailCharacteristic != null){
						gatt.readCharacteristic(m_btAuditTrailCharacteristic);
					}
				}
			} else if(characteristic.getUuid().compareTo(UUID.fromString(AUDIT_TRAIL_CHARACTERISTIC_UUID))==0){
				byte [] byteChar = characteristic.getValue();
				String audit = VPUtils.bytesToHex(byteChar);
				// Every read value is passed to recordAudit, which ignores the status values "00"
				// and "01" and repeats.
				recordAudit(audit);
				CustomLog.printOutJson("AUDIT_TRAIL_CHARACTERISTIC_UUID " + Arrays.toString(byteChar));
				CustomLog.d("Reader onCharacteristicRead::AUDIT_TRAIL_CHARACTERISTIC_UUID: ",""+audit);
				// A "01" answer leads to writing the disconnect code: 0xF0 when m_forceAdmin is
				// set, else 0x06 when m_forceReset is set, else 0x03.
				if(audit.startsWith("01")){
					ByteBuffer buff = ByteBuffer.allocate(1);
					if(m_btDisconnectCharacteristic != null) {
						if (m_forceAdmin) buff.put((byte) 0xF0);
						else if (m_forceReset) buff.put((byte) 0x06);
						else buff.put((byte) 0x03);
						m_btDisconnectCharacteristic.setValue(buff.array());
						gatt.writeCharacteristic(m_btDisconnectCharacteristic);
					}
				} else if(audit.equals("00")){
					CustomLog.d("Reader onCharacteristicRead::AUDIT_TRAIL_CHARACTERISTIC_UUID","WAIT");
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							// A null device means cleanup already ran, so the delayed poll does
							// nothing.
							if(m_btLockDevice == null) return;
							try {
								CustomLog.d("Reader onCharacteristicRead::AUDIT_TRAIL_CHARACTERISTIC_UUID","READ");
								gatt.readCharacteristic(characteristic);
							} catch(Exception e){
								CustomLog.d("Reader onCharacteristicRead but we've lost connection","WAIT");
							}
						}
					},1000);
				} else {
					gatt.readCharacteristic(characteristic);
				}
			} else if(characteristic.getUuid().compareTo(UUID.fromString(UNLOCK_PASSKEY_PAIR_TAIL_CHARACTERISTIC_UUID))==0){
				// Same handling as the unlock result, except the whole reply must equal "04" here.
				// For example, "0400" counts as a failure.
				byte [] byteChar = characteristic.getValue();
				CustomLog.d("onCharacteristicRead",  characteristic.getUuid().toString());
				CustomLog.d("onCharacteristicRead",  Arrays.toString(characteristic.getValue()));
				String response = VPUtils.bytesToHex(byteChar);
				CustomLog.d("Reader onCharacteristicRead unlock tail: ",""+response);

				if (response.startsWith("00")) { // result not ready yet, read again
					gatt.readCharacteristic(characteristic);
				} else {
					if(!m_returnedUnlock){
						int errcode=800;
						String errmsg="Reader successfully unlocked.";
						int errcat=901;

						if (!response.equals("04")) {
							errcode = 898;
						}

						if (!response.equals("04")) {
							errmsg = "We could not unlock this reader. You have a bad credential or configuration issue.";
						}

						if (response.startsWith("8")) { errcat = 900; }

						if(errmsg.equals("We could not unlock this reader. You have a bad credential or configuration issue.")) {
							isUnlockRejected = true;
						}
						CustomLog.printOutJson("bluetooth unlock code" + errcode);
						m_BluetoothCallback.onUnlockStatus(new VPError(errcode, errmsg, errcat));
					}
					m_returnedUnlock = true;
					if(m_currentMessages != null && m_btMessagePushCharacteristic != null){
						sendNextLinkMessage();
					} else if(m_btAuditTrailCharacteristic != null){
						gatt.readCharacteristic(m_btAuditTrailCharacteristic);
					}
				}
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			CustomLog.d("onCharacteristicWrite test",(characteristic.getUuid().compareTo(UUID.fromString(MESSAGE_PUSH_CHARACTERISTIC_UUID))==0)+"");
			if(characteristic.getUuid().compareTo(UUID.fromString(UNLOCK_PASSKEY_CHARACTERISTIC_UUID))==0){
                CustomLog.d("onCharacteristicWrite",  characteristic.getUuid().toString());
                CustomLog.d("onCharacteristicWrite",  Arrays.toString(characteristic.getValue()));
				// The result is not in the write. It is polled by reading the same characteristic.
				gatt.readCharacteristic(characteristic);
			} else if(characteristic.getUuid().compareTo(UUID.fromString(UNLOCK_PASSKEY_PAIR_TAIL_CHARACTERISTIC_UUID))==0){
				CustomLog.d("onCharacteristicWrite",  characteristic.getUuid().toString());
				CustomLog.d("onCharacteristicWrite",  Arrays.toString(characteristic.getValue()));
				// With the tail acknowledged, the 20-byte head goes to the unlock characteristic.
				// That write's completion then reads the result.
				sendJCIHeadMessage();
			} else if(characteristic.getUuid().compareTo(UUID.fromString(DISCONNECT_CHARACTERISTIC__UUID))==0) {
				CustomLog.d("GalreVexSDK", "Reader onCharacteristicWrite::DISCONNECT_CHARACTERISTIC__UUID WRITE");
                    // short delay before disconnecting
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
								@Override
								public void run() {
                                    // The disconnect runs on the main thread. The
                                    // STATE_DISCONNECTED that follows goes through disconnectGatt.
                                    if (m_btLockDevice == null) return;
                                    try {
                                        CustomLog.d("GalreVexSDK", "Reader disconnecting GATT");
                                        gatt.disconnect();
                                    } catch (Exception e) {
                                    }
                                }
                            }, 250);

			} else if(characteristic.getUuid().compareTo(UUID.fromString(MESSAGE_PUSH_CHARACTERISTIC_UUID))==0){
				CustomLog.printOutJson("push link pls");
				// Messages remain, so send the next one. Once sendNextLinkMessage has nulled the
				// array, the link is reported complete and the audit trail is read.
				if(m_currentMessages != null && m_btMessagePushCharacteristic != null){
					sendNextLinkMessage();
				} else if(m_currentMessages == null) {
					m_BluetoothCallback.onCompleteLink(new VPError(806, "LINK message successfully transmitted.", 901), m_currentLink);
					if(m_btAuditTrailCharacteristic != null){
						gatt.readCharacteristic(m_btAuditTrailCharacteristic);
					}
				}
			}
		}
	};

	/**
	 * Builds a 27-byte payload: a zero byte, 5 time bytes, 16 encrypted bytes and 5 signature
	 * bytes. It then writes all 27 bytes at once, or, when forceTime is set, writes a 20-byte tail
	 * and head.
	 */
	public void writeUnlock(boolean forceTime){
		CustomLog.printOutJson("ondiscoverreaders writeunlock last scan " + m_lastScan);

	    m_lastUnlock = System.currentTimeMillis();

        GalreVexSDK.isDeviceLogForWriteUnlock=true;
        // The 16-byte AES input holds 4 PIN bytes, the unlock id bytes, 4 message-id bytes and 1
        // output byte. The unlock id must therefore be at most 7 bytes, or a put throws
        // BufferOverflowException.
        ByteBuffer pinData = ByteBuffer.allocate(27);
        ByteBuffer aesInputBlock = ByteBuffer.allocate(16);
        pinData.put(VPUtils.hexStringToByteArray("00")); //pinData starts from 00

		CustomLog.printOutJson("rolloverReferenceTime " + rolloverReferenceTime);
		CustomLog.printOutJson("m_currentTime " + m_currentTime);

		// Both times are compared as raw numbers, so the limit is 900 of whatever unit they share.
		// For example, reader 1000 against server 2000 differs by 1000 and triggers the log.
		if (Math.abs(rolloverReferenceTime - m_currentTime) > 900) {
			if (GalreVexSDK.isDeviceLogForWriteUnlock) {
				//reader time is more than 900 seconds off; the data sent to the reader is not changed,
				//the app is only informed through a device log
                CustomLog.printOutJson("bad date time device log created");

                long bootTime = Common.getBootTime();
                // The phone's boot-time reading is shifted by the server boot value and server
                // time to estimate current server time.
                long computedServerTime = bootTime - GalreVexSDK.mServerBoot;
                computedServerTime = computedServerTime + GalreVexSDK.mServerTime;

                String strHexPhoneTime = Long.toHexString(System.currentTimeMillis() / 1000);
                String strHexEventTime = Integer.toHexString(59); //event 003B, bad time
                CustomLog.printOutJson("hexed phone time " + strHexPhoneTime);
                CustomLog.printOutJson("hexed event code time " + strHexEventTime);

                while (strHexEventTime.length() < 8) {
                    strHexEventTime = "0" + strHexEventTime;
                }

                // An untrusted server time is logged as 0, while the computed value is still
                // logged separately.
                long trustedServerTime = GalreVexSDK.mTrustedTime ? computedServerTime : 0;

				DeviceLog dl = new DeviceLog().setPin("")
                        .setServerTime("" + trustedServerTime)
						.setPhoneTime(System.currentTimeMillis())
						.setReaderName("")
						.setReaderSite("")
						.setReaderSerial("")
						.setReaderTime(Long.toString(0))
						.setComputedServerTime(Long.toString(computedServerTime))
						.setPhoneBootTime(Long.toString(Common.getBootTime()))
						.setServerBootTime(Long.toString(GalreVexSDK.mServerBoot))
						.setPinType("")
						.setType("bluetooth")
						.setReaderSignalStrength("")
						.setReaderFirmware("")
						.setComputedServerTime(String.valueOf(Common.getBootTime()-GalreVexSDK.mServerBoot+GalreVexSDK.mServerTime))
						.setEvent(strHexPhoneTime+strHexEventTime)
						.createDeviceLog();
				m_BluetoothCallback.onCreateDeviceLog(new VPError(700, "New Device Log Created", 901), dl, isUnlockRejected);
			}
		}

		// "%-10d" left-aligns in 10 places, so the zeros pad on the right: 123456789 becomes
		// "1234567890". The digits are then read as hex, giving the 5 bytes 12 34 56 78 90.
		String timeData = String.format("%-10d", m_currentTime).replace(' ', '0');
        CustomLog.printOutJson("writeUnLock timeData " + timeData);
		CustomLog.printOutJson("writeUnLock m_currentTime " + m_currentTime);
		pinData.put(VPUtils.hexStringToByteArray(timeData));
		CustomLog.printOutJson("writeUnlock hexStringToByteArray pinData " + printByteToHex(VPUtils.hexStringToByteArray(timeData)));

        // pick the previous, current or next PIN depending on where the reader time falls around the rollover
        pinToUse = m_currentGalreVex.currPIN; //default PIN is current
        pinType = PIN_CURRENT; //default PIN is current

		CustomLog.printOutJson("pins == null " + (m_currentGalreVex.nextPIN == null));
		CustomLog.printOutJson("pins == null " + (m_currentGalreVex.prevPIN == null));
		CustomLog.printOutJson("pins == null " + m_currentGalreVex.toString());

        // PIN selection happens only when both neighbouring PINs exist. For example, with
        // pin_expires 10000 and period 30, prevRollOverStart is 8200. Reader time 8000 picks
        // previous, 9000 picks current and 10001 picks next.
        if (m_currentGalreVex.nextPIN != null && m_currentGalreVex.prevPIN != null) {
            if (rolloverReferenceTime <= m_currentGalreVex.pin_expires) {
				long prevRollOverStart = m_currentGalreVex.pin_expires - (m_currentGalreVex.period*60);
				if (rolloverReferenceTime < prevRollOverStart) { //we are at previous period
					pinToUse = m_currentGalreVex.prevPIN;
					pinType = PIN_PREVIOUS;

				} else { //we are at current period
					pinToUse = m_currentGalreVex.currPIN;
					pinType = PIN_CURRENT;
				}
			} else {
                pinToUse = m_currentGalreVex.nextPIN;
				pinType = PIN_NEXT;
            }
        }

        CustomLog.printOutJson("writeUnLock rolloverReferenceTime / readerTime: " + rolloverReferenceTime);
        CustomLog.printOutJson("writeUnLock pin_expires: " + m_currentGalreVex.pin_expires);
		CustomLog.printOutJson("writeUnLock prevRollOverStart: " + (m_currentGalreVex.pin_expires - (m_currentGalreVex.period*60)));

		//clipping and padding
        String clippedPin = (pinToUse+"0000").substring(0,8);
        aesInputBlock.put(VPUtils.hexStringToByteArray(clippedPin));

		aesInputBlock.put(VPUtils.hexStringToByteArray(m_currentUUID));
		CustomLog.printOutJson("writeUnLock forceTime m_currentUUID" + printByteToHex(VPUtils.hexStringToByteArray(m_currentUUID)));

		// The message id is 8 hex characters, and swapping byte pairs reads it as little-endian.
		// For example, "78563412" becomes 0x12345678.
		byte[] bluetooth_bytes = VPUtils.hexStringToByteArray(m_currentPeripheral.messageID);
		// message id bytes in reverse order
		String timestr = m_currentPeripheral.messageID.substring(6, 8) + m_currentPeripheral.messageID.substring(4, 6) + m_currentPeripheral.messageID.substring(2, 4) + m_currentPeripheral.messageID.substring(0, 2);
		CustomLog.printOutJson("writeUnLock timestr " + timestr);
		long newtimestamp  = Long.parseLong(timestr,16);
		CustomLog.printOutJson("writeUnLock newtimestamp " + newtimestamp);

        // A message id not newer than the last one sent has its first, lowest-order byte set to
        // one above the last byte sent. newtimestamp itself is not recomputed, so the advertised
        // value is what gets stored.
        if(newtimestamp <= m_lastTimestamp){
			bluetooth_bytes[0] = ++m_lastTimebyte;
			m_currentPeripheral.messageID = VPUtils.bytesToHex(bluetooth_bytes);
			CustomLog.printOutJson("writeUnLock bytesToHex msgBytes" + VPUtils.bytesToHex(bluetooth_bytes));
        }

        CustomLog.d("GALREVEX_SDK","OUT >> Reader "+m_currentPeripheral.fwSerialNumber+" at "+m_currentPeripheral.messageID);

		String msgptr = m_currentPeripheral.messageID;		//message pointer
        aesInputBlock.put(VPUtils.hexStringToByteArray(msgptr));
        CustomLog.printOutJson("writeUnLock hexStringToByteArray msgStruct" + printByteToHex(VPUtils.hexStringToByteArray(msgptr)));

        //global output
        String tozeropadoutputs = "00"+m_currentGalreVex.multi_output;
        String globalOutput = tozeropadoutputs.substring(tozeropadoutputs.length()-2);
        aesInputBlock.put(VPUtils.hexStringToByteArray(globalOutput));
        CustomLog.printOutJson("writeUnLock hexStringToByteArray output" + Arrays.toString(VPUtils.hexStringToByteArray(globalOutput)));

		// The 16 encrypted bytes fill positions 6 to 21, after the zero byte and the 5 time bytes.
		pinData.put(VPUtils.encryptData(VPUtils.hexStringToByteArray(m_currentGalreVex.reader_app_key), aesInputBlock.array()));
		CustomLog.printOutJson("writeUnLock encryptData hexStringToByteArray reader_app_key" + printByteToHex(VPUtils.encryptData(VPUtils.hexStringToByteArray(m_currentGalreVex.reader_app_key), aesInputBlock.array())));

        //message signature
		CustomLog.printOutJson("writeUnLock encryptData hexStringToByteArray pinData " + printByteToHex(pinData.array()));
		// The signature covers bytes 0 to 21. It is cut to 10 hex characters (5 bytes), which
		// fills the buffer to exactly 27.
		byte[] msgSig = Arrays.copyOfRange(pinData.array(), 0, 22); //takes first 22 bytes
		CustomLog.printOutJson("writeUnLock encryptData copyOfRange pinData" + printByteToHex(Arrays.copyOfRange(pinData.array(), 0, 22)));
		String generatedMessageHashAuthCode= VPUtils.getMD5Hash(msgSig,VPUtils.hexStringToByteArray(m_currentGalreVex.reader_app_key));
		generatedMessageHashAuthCode=generatedMessageHashAuthCode.substring(0, 10);
		CustomLog.printOutJson("writeUnLock msgSignature " + generatedMessageHashAuthCode);
        pinData.put(VPUtils.hexStringToByteArray(generatedMessageHashAuthCode));
        CustomLog.printOutJson("pinData hex " + VPUtils.bytesToHex(pinData.array()));
        CustomLog.printOutJson("pinData hex " + printByteToHex(pinData.array()));
        CustomLog.printOutJson("writeUnLock hexStringToByteArray msgSignature" + printByteToHex(VPUtils.hexStringToByteArray(generatedMessageHashAuthCode)));

		// Without an unlock characteristic nothing is written and no read follows.
		if(m_btUnlockCharacteristic == null) return;
        if(forceTime){
            m_lastTimestamp = newtimestamp;
            m_lastTimebyte = bluetooth_bytes[0];
            CustomLog.printOutJson("pinData hex " + VPUtils.bytesToHex(pinData.array()));
            // A copy of all 27 bytes. The first 20 become the head before the copy is changed, so
            // the head keeps the original bytes 7 to 14.
            byte[] pin_contents=Arrays.copyOf(pinData.array(),pinData.position());
            CustomLog.printOutJson("pin_contents hex " + VPUtils.bytesToHex(pin_contents));
            CustomLog.printOutJson("pin_contents hex " + printByteToHex(pin_contents));
            pinDataJCI.put(pin_contents,0,20);
            CustomLog.printOutJson("pindataJCI " + printByteToHex(pinDataJCI.array()));


            // These are the ASCII codes of the random long's hex digits, not its raw bytes.
            byte[] randomBytes=Long.toHexString(new SecureRandom().nextLong()).getBytes();
            CustomLog.printOutJson("randomBytes " + VPUtils.bytesToHex(randomBytes));
            // A card number that does not fit an int throws NumberFormatException, which
            // onMtuChanged reports as 898.
            cardNumber_int = Integer.parseInt(PhoneNumberUtils.stripSeparators(cardNumber));
            // card number bytes are masked with the random bytes, which follow them in the tail
            pin_contents[7]=(byte)(cardNumber_int^randomBytes[0]);
            cardNumber_int=cardNumber_int>>>8;

            pin_contents[8]=(byte)(cardNumber_int^randomBytes[1]);
            cardNumber_int=cardNumber_int>>>8;

            pin_contents[9]=(byte)(cardNumber_int^randomBytes[2]);
            cardNumber_int=cardNumber_int>>>8;

            pin_contents[10]=(byte)(cardNumber_int^randomBytes[3]);

            pin_contents[11]=randomBytes[0];
            pin_contents[12]=randomBytes[1];
            pin_contents[13]=randomBytes[2];
            pin_contents[14]=randomBytes[3];

            // The tail is bytes 7 to 26 of the changed copy: masked card bytes, the random bytes,
            // then the remaining encrypted bytes and signature.
            tailDataJCI.put(pin_contents,7,20);
			CustomLog.printOutJson("tailDataJCI " + Arrays.toString(tailDataJCI.array()));
            CustomLog.printOutJson("tailDataJCI " + printByteToHex(pin_contents));
            m_btUnlockPassKeyTailCharacteristic.setValue(tailDataJCI.array());

            // the head part is sent once the tail write completes
            if(!m_btGatt.writeCharacteristic(m_btUnlockPassKeyTailCharacteristic)){
                CustomLog.printOutJson("JCI writeUnLock tail failed ");
            }
        }else{
            m_lastTimestamp = newtimestamp;
            m_lastTimebyte = bluetooth_bytes[0];
            // The whole 27-byte buffer goes out in one write. Its completion triggers the read of
            // the result.
            m_btUnlockCharacteristic.setValue(pinData.array());
            m_btGatt.writeCharacteristic(m_btUnlockCharacteristic);
        }
        // Set on entry and cleared here, so the clock-skew log can only be produced inside this
        // method.
        GalreVexSDK.isDeviceLogForWriteUnlock=false;
    }

    /**
     * Writes the stored 20-byte head. Its write completion reads the unlock result, the same as
     * the single-part write.
     */
    public void sendJCIHeadMessage(){
        CustomLog.printOutJson("sendJCIHeadMessage");
        m_btUnlockCharacteristic.setValue(pinDataJCI.array());
        if(!m_btGatt.writeCharacteristic(m_btUnlockCharacteristic)){
            CustomLog.printOutJson("JCI writeUnLock head failed ");
        }
    }

    /**
     * Decrypts 32 hex characters (one 16-byte block) at a time with the reader app key. For
     * example, 70 characters give two decrypted blocks plus the last 6 characters unchanged.
     */
    private String decryptAuditTrail(String audit){
        String decrypt_string = "";
		// decrypt every full 32 hex char block
		while(audit.length() >=32){
			String newbytestring= audit.substring(0,32);
			decrypt_string += VPUtils.decryptData(m_currentGalreVex.reader_app_key, newbytestring);
			audit = audit.substring(32);
		}

		if (audit.length() > 0) {
			//a remainder shorter than a block is appended as is
			decrypt_string += audit;
		}

		return decrypt_string;
	}

	public void recordAudit(String audit){
        // The raw value is compared before decryption, so re-reading the same audit never reports
        // it twice.
        if(!m_lastAudit.equals(audit) && !audit.equals("00") && !audit.equals("01")){ //00 and 01 are status values, not audit events
			String decryptedAuditTrail = decryptAuditTrail(audit);
            CustomLog.printOutJson("decryptedAuditTrail " + decryptedAuditTrail);

            // The decrypted text must be at least 40 characters. Characters 32 to 39 hold the
            // event number and characters 20 to 21 the event code in hex. Shorter text throws
            // StringIndexOutOfBoundsException.
            String strEventNumber = decryptedAuditTrail.substring(32, 40);
            CustomLog.printOutJson("event number " + decryptedAuditTrail.substring(32, 40));

            int eventCode = Integer.parseInt(decryptedAuditTrail.substring(20, 22),16);
            CustomLog.printOutJson("event code audit " + eventCode);

            // Recorded only after parsing succeeds, so a value that failed to parse is tried again
            // on the next read.
            m_lastAudit = audit;
			InternalAudit a = new InternalAudit();
			a.event = decryptedAuditTrail;
			a.genvizpin = m_currentGalreVex.pin_id;
			a.serial = m_currentGalreVex.serial_number;
			a.timestamp = System.currentTimeMillis();
			m_BluetoothCallback.onReceiveAudit(new VPError(807, "New audit message received.", 901), a);

			// events that produce a device log
			if((eventCode == 41)
				|| (eventCode == 42)
				|| (eventCode == 52)
				|| (eventCode == 59)
				|| (eventCode == 61)
				|| (eventCode == 74)
				|| (eventCode == 82)
				|| (eventCode == 86)
				|| (eventCode == 63)
				|| (eventCode == 64)
                || (eventCode == 66)
                || (eventCode == 67)
			){
                String strHexPhoneTime = Long.toHexString(System.currentTimeMillis() / 1000);
                // The logged code depends on the rejection flag: 53 padded becomes "00000035" and
                // 55 becomes "00000037".
                String strHexEventTime = Integer.toHexString(!isUnlockRejected?53:55);
				CustomLog.printOutJson("hexed phone time " + strHexPhoneTime);
				CustomLog.printOutJson("hexed event code time " + strHexEventTime);

				while (strHexEventTime.length() < 8) {
					strHexEventTime = "0" + strHexEventTime;
				}

                String eventMessage = (!isUnlockRejected?"Reader Successfully Unlocked":"There was a bluetooth unlock error");
				DeviceLog dl = new DeviceLog().setPin(pinToUse)
						.setServerTime(Long.toString(m_currentTime))
						.setPhoneTime(System.currentTimeMillis())
						.setReaderName(m_currentGalreVex.reader)
						.setReaderSite(m_currentGalreVex.name)
						.setReaderSerial(m_currentGalreVex.serial_number)
						.setReaderTime(Long.toString(rolloverReferenceTime))
						.setPinExpires(Long.toString(m_currentGalreVex.pin_expires))
						.setPinType(pinType)
						.setType("bluetooth")
						.setReaderSignalStrength(Integer.toString(m_currentPeripheral._rssi))
						.setReaderFirmware(m_currentPeripheral._version)
						.setReaderDetected("true")
						.setEvent(strHexPhoneTime+strHexEventTime)
						.setEventMessage(eventMessage + " with audit trail event number : " + VPUtils.reverseAuditHexEventNumber(strEventNumber));
				m_BluetoothCallback.onCreateDeviceLog(new VPError(700, "New Device Log Created", 901), dl.createDeviceLog(), isUnlockRejected);
                isUnlockRejected = false; //reset to false
			}
        }
    }

    /**
     * Clears one connection's state and frees m_currentGalreVex for the next unlock. It keeps
     * m_scanning, the handler and both callbacks, so a discovery session goes on. startUnlock
     * resets m_returnedUnlock and m_aborting.
     */
    public void deallocConnect() {
        if (!m_returnedUnlock) {
            CustomLog.d("GALREVEX_SDK", "Reader closing with no return to SDK");
        }
        m_btGatt = null;
        m_btLockDevice = null;
        m_btAccessControlService = null;
        m_btUnlockCharacteristic = null;
        m_btUnlockPassKeyTailCharacteristic = null;
        ((Buffer) pinDataJCI).clear();
        ((Buffer) tailDataJCI).clear();
        m_btAuditTrailCharacteristic = null;
        m_btMessagePushCharacteristic = null;
        m_btDisconnectService = null;
        m_btDisconnectCharacteristic = null;
        m_messageIndex = 0;
        m_currentMessages = null;
        m_currentPeripheral = null;
        m_forceAdmin = false;
        m_forceReset = false;
        CustomLog.d("GALREVEX_SDK", "Reader connect cleanup complete deallocConnect");
        m_unlocking = false;
        m_currentLink = null;
        m_currentUUID = null;
        m_currentGalreVex = null;
	}

    /**
     * Full reset, including both callbacks, m_scanning and the loop handler. The next
     * startScanning restarts the loop. foundPeripherals and cacheReaders are kept.
     */
    public void deallocObjects(){
        if (!m_returnedUnlock) {
            CustomLog.d("GALREVEX_SDK", "Reader closing with no return to SDK");
        }
        m_currentHandler = null;
        m_btGatt = null;
        m_btLockDevice = null;
        m_btAccessControlService = null;
        m_btUnlockCharacteristic = null;
        m_btUnlockPassKeyTailCharacteristic = null;
        m_btAuditTrailCharacteristic = null;
        m_btMessagePushCharacteristic = null;
        m_btDisconnectService = null;
        m_btDisconnectCharacteristic = null;
        m_BluetoothCallback = null;
        m_DiscoveryCallback = null;
        m_messageIndex = 0;
        m_currentMessages = null;
        m_currentPeripheral = null;
        m_forceAdmin = false;
        m_forceReset = false;
        CustomLog.d("GALREVEX_SDK", "Reader cleanup complete deallocObjects");
        m_scanning = false;
        m_unlocking = false;
        m_currentLink = null;
        m_currentUUID = null;
        m_currentGalreVex = null;
        isCleanUpComplete = true;


	}

    /**
     * Returns the live static map that the scan callback changes under its own lock, so callers
     * that iterate it should lock on it too.
     */
    public HashMap<String, VPPeripheral> getFoundPeripherals() {
        return foundPeripherals;
    }

	/**
	 * Prints each byte as two unsigned hex digits. For example, {10, -1} gives "[ 0x0A 0xFF ]".
	 */
	public static String  printByteToHex(byte[] b){
		StringBuilder sb = new StringBuilder();
        sb.append( "[ ");
        for (int index = 0, l = b.length; index < l; index++) {
            sb.append( String.format("0x%02X ", b[index]));
        }
        sb.append("]");
		return sb.toString();
	}

    /**
     * Set to false by startUnlock and to true by deallocObjects. This setter lets callers change
     * it directly.
     */
    public void setCleanUpComplete(boolean cleanUpComplete) {
	    isCleanUpComplete = cleanUpComplete;
    }

    public boolean isCleanUpComplete() {
	    return isCleanUpComplete;
    }
}
