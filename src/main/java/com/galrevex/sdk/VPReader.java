/*
 * Holds a snapshot of one reader: signal strength, threshold, serial number, firmware version and
 * status. getStatus tests the status bitmask against the READER_STATUS_ flag constants.
 */
package com.galrevex.sdk;

public class VPReader {

    public static final int READER_STATUS_UNKNOWN = -1;
    public static final int READER_STATUS_NO = 0;
    public static final int READER_STATUS_YES = 1;

    /**
     * Single-bit masks that can be combined with | and passed to getStatus.
     */
    public static final int READER_STATUS_DOOR_CLOSED = 0x0001;
    public static final int READER_STATUS_DOOR_LOCKED = 0x0002;
    public static final int READER_STATUS_UNUSED = 0x0004;
    public static final int READER_STATUS_DOOR_PROPPED = 0x0008;
    public static final int READER_STATUS_WIEGAND_SENT = 0x0010;
    public static final int READER_STATUS_TRIGGER_ON = 0x0020;
    public static final int READER_STATUS_HAS_AUDITS = 0x0040;
    public static final int READER_STATUS_BAD_UNLOCK = 0x0080;

    public int strength;
    public int threshold;
    public String serial_number;
    public String firmware_version;
    public long timestamp;
    public String rawstatus;
    public int status;
    public boolean hasAudits;
    public boolean hasMessages;

    @Override
    public String toString() {
        return "VPReader{" +
                "strength=" + strength +
                ", threshold=" + threshold +
                ", serial_number='" + serial_number + '\'' +
                ", firmware_version='" + firmware_version + '\'' +
                ", timestamp=" + timestamp +
                ", rawstatus='" + rawstatus + '\'' +
                ", status=" + status +
                ", hasAudits=" + hasAudits +
                ", hasMessages=" + hasMessages +
                '}';
    }

    public VPReader(String _serial_number, String _firmware_version, int _strength, int _threshold) {
        this.serial_number = _serial_number;
        this.firmware_version = _firmware_version;
        this.strength = _strength;
        this.threshold = _threshold;
        // Creation time in milliseconds since the epoch, taken from the system clock.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Returns YES only when every bit of flag is set, so a combined flag 0x0003 needs both closed
     * and locked, while status 0x0003 with flag 0x0002 gives YES. UNKNOWN (-1) is checked first
     * because as a bitmask it has all bits set and would otherwise match every flag.
     */
    public int getStatus(int flag) {
        if (this.status == READER_STATUS_UNKNOWN)
            return READER_STATUS_UNKNOWN;
        if ((this.status & flag) == flag)
            return READER_STATUS_YES;
        return READER_STATUS_NO;
    }
}
