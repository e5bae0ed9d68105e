/*
 * Wraps one Bluetooth LE scan result from a reader and pulls its identity from the first
 * manufacturer-specific data entry. The constructor splits that payload into three parts: a
 * 16-byte encrypted block kept as hex in _rawstatus, three digest bytes in _sigDigest, and a range
 * byte in _thresh. One of the two parse methods is then called with a hex AES key. Each one
 * decrypts _rawstatus through VPUtils.decryptData, takes the message ID from the decrypted text
 * and derives the reader serial number from the digest bytes. revisedParseAdvertisement also reads
 * the firmware version and uses a different serial rule for manufacturer ID 185.
 */
package com.galrevex.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.util.SparseArray;

import java.util.Arrays;

public class VPPeripheral {

    public BluetoothDevice _device = null;
    public ScanResult _scan = null;
    public ScanRecord _record = null;

    public int _rssi = 0;
    public int _thresh = 0;
    public String _name = null;
    public String _version = null;
    public String _rawstatus = null;
    public long _last = 0L;

    private String mfgId = null;
    private String sigDigest = null;
    private String statusData = null;
    private String encryptedStatusData = null;
    private String status = null;
    public String messageID = null;

    public Integer fwMajorVersion = 0;
    public Integer fwMinorVersion = 0;
    public String fwSerialNumber = "";
    public Integer fwReadRange = 0;

    int _manufacturer_id = 0;
    public byte[] _ms_data_bytes = null;
    public SparseArray<byte[]> _ms_data;
    public String _sigDigest;

    public VPPeripheral(ScanResult last_scan) {
        _scan = last_scan;
        _device = _scan.getDevice();
        _record = _scan.getScanRecord();
        _rssi = _scan.getRssi();
        _name = _device.getName();
        _ms_data = _record.getManufacturerSpecificData();
        // Takes the first key of the manufacturer data, so the scan record must carry at least one
        // entry; this ID later chooses the serial-number rule in revisedParseAdvertisement.
        _manufacturer_id = _ms_data.keyAt(0);
        _ms_data_bytes = _ms_data.get(_manufacturer_id);
        CustomLog.printOutJson("_ms_data_bytes " + _ms_data_bytes);
        if (_ms_data_bytes != null) {
            // Bytes 0 to 15 form the encrypted block, which hex-encodes to 32 characters: exactly
            // one AES block for decryptData.
            byte[] bytes = Arrays.copyOf(_ms_data_bytes, 16);
            CustomLog.printOutJson("vpperipheral coded bytes " + Arrays.toString(bytes));
            _rawstatus = VPUtils.bytesToHex(bytes);
            CustomLog.printOutJson("vpperipheral _rawstatus " + _rawstatus);
            byte[] sigDigestBytes = Arrays.copyOfRange(_ms_data_bytes, 16, 19);
            _sigDigest = VPUtils.bytesToHex(sigDigestBytes);
            CustomLog.printOutJson("_ms_data_bytes " + Arrays.toString(_ms_data_bytes) + " _name " + _name);
            CustomLog.printOutJson("_ms_data_bytes " + VPUtils.bytesToHex(_ms_data_bytes) + " _name " + _name);
            // Reading byte 19 requires a payload of at least 20 bytes; the byte widens as signed,
            // so values 0x80 and above arrive negative.
            _thresh = _ms_data_bytes[19];
            // The version is fixed at 1.21 here; revisedParseAdvertisement replaces it with values
            // from the decrypted block.
            fwMajorVersion = 1;
            fwMinorVersion = 21;
            _version = fwMajorVersion.toString() + "." + fwMinorVersion.toString();
        }
    }

    /**
     * Needs the constructor to have found payload bytes, because _rawstatus and _sigDigest are
     * used directly. The 32 decrypted hex characters split into one status byte (chars 0-2), ten
     * status-data bytes (2-22) and a five-byte message ID (22-32), which is returned. If
     * decryption fails, decryptData returns null and the first substring throws a
     * NullPointerException.
     */
    public String parseAdvertisement(String masterKey) {
        fwMajorVersion = 1;
        fwMinorVersion = 21;
        String toDecrypt = this._rawstatus;
        String decodedBytes;
        CustomLog.printOutJson("parseAdvertisement toDecrypt " + toDecrypt);
        String str = VPUtils.bytesToHex(_ms_data_bytes);
        CustomLog.printOutJson("rawstatus original "+str);

        sigDigest   = this._sigDigest;
        // Keeps the first 22 hex characters, the first 11 bytes as they were before decryption.
        encryptedStatusData = toDecrypt.substring(0, 22);

        CustomLog.printOutJson("sigDigest "+sigDigest);
        decodedBytes  = VPUtils.decryptData(masterKey, toDecrypt);
        this.status         = decodedBytes.substring(0, 2);
        this.statusData     = decodedBytes.substring(2,22);
        this.messageID      = decodedBytes.substring(22,32);
        CustomLog.printOutJson("decrypted "+decodedBytes);
        CustomLog.printOutJson("messageId "+this.messageID);

        String vizSnLap = sigDigest.substring(0, 6);
        // The three digest bytes are reversed before parsing, read as little-endian: digest 010040
        // becomes 400001, which is 4194305, and subtracting 4194304 gives serial number 1.
        String snlap = vizSnLap.substring(4, 6) + vizSnLap.substring(2, 4) + vizSnLap.substring(0, 2);
        int vizSnCode = Integer.parseInt(snlap, 16);

        this.fwSerialNumber = String.valueOf(vizSnCode - 4194304);
        CustomLog.printOutJson("lap " + vizSnLap );
        CustomLog.printOutJson("snlap " + snlap );
        CustomLog.printOutJson("sncode " + vizSnCode );

        CustomLog.d("GALREVEX_SDK", "IN  << Reader " + this.fwSerialNumber +
                " at " + this.messageID);
        this.fwReadRange = _thresh;
        return this.messageID;
    }

    @Override
    public String toString() {
        return "VPPeripheral{" +
                "_device=" + _device +
                ", _scan=" + _scan +
                ", _record=" + _record +
                ", _rssi=" + _rssi +
                ", _thresh=" + _thresh +
                ", _name='" + _name + '\'' +
                ", _version='" + _version + '\'' +
                ", _rawstatus='" + _rawstatus + '\'' +
                ", _last=" + _last +
                ", mfgId='" + mfgId + '\'' +
                ", sigDigest='" + sigDigest + '\'' +
                ", statusData='" + statusData + '\'' +
                ", encryptedStatusData='" + encryptedStatusData + '\'' +
                ", status='" + status + '\'' +
                ", messageID='" + messageID + '\'' +
                ", fwMajorVersion=" + fwMajorVersion +
                ", fwMinorVersion=" + fwMinorVersion +
                ", fwSerialNumber=" + fwSerialNumber +
                ", fwReadRange=" + fwReadRange +
                '}';
    }
    /**
     * From the decrypted block, reads the minor version at chars 2-4, the major version at chars
     * 4-6, one more byte at chars 6-8, and the message ID at chars 22-32. Example: a block whose
     * bytes 1 and 2 are 15 and 01 yields version 1.21.
     */
    public String revisedParseAdvertisement(String masterKey) {
        String toDecrypt = this._rawstatus;
        String decodedBytes;
        decodedBytes = VPUtils.decryptData(masterKey, toDecrypt);
        CustomLog.printOutJson("revisedParseAdvertisement decryptData "+decodedBytes);
        int idx = 2;
        fwMinorVersion = Integer.parseInt(decodedBytes.substring(idx , idx + 2), 16);
        CustomLog.printOutJson("decryptData.substring(idx, idx + 2) "+decodedBytes.substring(idx, idx + 2));
        idx += 2;
        fwMajorVersion = Integer.parseInt(decodedBytes.substring(idx , idx + 2), 16);
        CustomLog.printOutJson("decryptData.substring(idx, idx + 2) "+decodedBytes.substring(idx, idx + 2));
        idx += 2;
        CustomLog.printOutJson("revisedParseAdvertisement fwMajor "+fwMajorVersion+" fwMinor "+fwMinorVersion);

        if (fwMajorVersion == 0 && fwMinorVersion == 0){ // fall back to the default version 1.21
            fwMajorVersion = 1;
            fwMinorVersion = 21;
        }

        // This byte is used only for manufacturer ID 185, where it becomes the leading byte of the
        // serial number.
        String jciHighByte = decodedBytes.substring(idx , idx + 2);
        CustomLog.printOutJson("jciHighByte "+jciHighByte);
        _version = fwMajorVersion.toString() + "." + fwMinorVersion.toString();
        messageID      = decodedBytes.substring(22,32);
        CustomLog.printOutJson("revisedParseAdvertisement messageId "+this.messageID);
        CustomLog.printOutJson("revisedParseAdvertisement fwMajor "+fwMajorVersion);
        CustomLog.printOutJson("revisedParseAdvertisement fwMinor "+fwMinorVersion);
        CustomLog.printOutJson("revisedParseAdvertisement version "+_version);
        String vizSnLap = _sigDigest.substring(0, 6);
        if (_manufacturer_id == 185) { //algorithm for jci vendor
            // Here the serial stays a hex string instead of a decimal number: high byte 0A with
            // digest 112233 gives 0A332211.
            String snlap = jciHighByte+vizSnLap.substring(4, 6) + vizSnLap.substring(2, 4) + vizSnLap.substring(0, 2);
            CustomLog.printOutJson("revisedParseAdvertisement snlap " + snlap);
            CustomLog.printOutJson("revisedParseAdvertisement snlap " + snlap);
            this.fwSerialNumber = snlap;
            CustomLog.printOutJson("revisedParseAdvertisement IN  << Reader " + this.fwSerialNumber +
                    " at " + this.messageID);
        } else {//algorithm for viz vendor
            // Same little-endian decoding and offset as in parseAdvertisement, giving a decimal
            // serial number.
            String snlap = vizSnLap.substring(4, 6) + vizSnLap.substring(2, 4) + vizSnLap.substring(0, 2);
            int vizSnCode = Integer.parseInt(snlap, 16);
            this.fwSerialNumber = String.valueOf(vizSnCode - 4194304);
            CustomLog.printOutJson("revisedParseAdvertisement vizSnLap " + snlap );
            CustomLog.printOutJson("revisedParseAdvertisement vizSnCode " + vizSnCode );
            CustomLog.printOutJson("revisedParseAdvertisement IN  << Reader " + this.fwSerialNumber +    " at " + this.messageID);
        }

        this.fwReadRange = _thresh;
        CustomLog.printOutJson("fwReadRange "+fwReadRange);
        if(this._thresh > 127){
            this._thresh = this._thresh - 256;
        }
        if(this.fwReadRange > 127){
            this.fwReadRange = this.fwReadRange - 256;
        }

        return this.messageID;
    }
}
