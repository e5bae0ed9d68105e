/*
 * Holds one access credential's schedule, contact and address fields, and turns a given time into
 * a result code. getStatus maps the time to ACTIVE, INACTIVE or EXPIRED.
 * getDeviceLogCodeUsingStatus maps it to a numeric log code, and when given zero it compares
 * against GalreVexSDK's stored server time plus the boot time elapsed since then. Both read
 * starttime, endtime and expires, so these must be filled in before either is called.
 */
package com.galrevex.sdk;

public class VPCredential {

    /**
     * Marks a credential with no end. When endtime and expires both hold this value, getStatus
     * treats the credential as permanent, and getDeviceLogCodeUsingStatus skips the server-time
     * check for any expires at or above it.
     */
    public static final int DATE_MAX = 2145916800;

    public static final int ACTIVE = 1;
    public static final int INACTIVE = 2;
    public static final int EXPIRED = 3;
    public static final int UNKNOWN = -1;

    public String reader;
    public String serial_number;
    public String identifier;
    public int period;
    public long enddate;
    public long endtime;
    public long starttime;
    public long expires;
    public String phone;
    public String contact;
    public long tzoffset;
    public String timezone;
    public String country;
    public String zipcode;
    public String state;
    public String city;
    public String street1;
    public String street2;
    public String name;
    public String note;
    public String cardNumber;
    public String readerCollateral;
    public String readerConfigStatus;
    public boolean multipleSchedule;
    public int keyStatus;

    public int getStatus(long bootTime) {
        CustomLog.printOutJson("now time " + bootTime);
        CustomLog.printOutJson("expires time " + expires);
        CustomLog.printOutJson("end time " + endtime);
        CustomLog.printOutJson("serial_number " + serial_number);

        // Any time before starttime, after endtime or after expires enters here. Example: with
        // starttime 100, endtime 200 and expires 300, a time of 250 gives INACTIVE, 350 gives
        // EXPIRED, and 150 skips the block and gives ACTIVE.
        if (bootTime < starttime || bootTime > endtime || bootTime > expires) {
            if (!(endtime == DATE_MAX && expires == endtime && bootTime <= expires)) { // a permanent credential (endtime == DATE_MAX, expires == endtime) stays active while the time is not past expires
                // Zero counts as expired, except for a permanent credential, which the check above
                // has already let through as ACTIVE, even before its starttime.
                if (bootTime > expires || bootTime == 0) {
                    CustomLog.d("getStatus", "expired");
                    return EXPIRED;
                } else {
                    CustomLog.d("getStatus", "inactive");
                    return INACTIVE;
                }
            }
        }
        CustomLog.d("getStatus", "active");
        return ACTIVE;
    }

    /**
     * Checks expires first, so a time past expires returns 32 even if it is also past endtime.
     * With the example credential above, 250 gives 31 and 350 gives 32; anything thrown gives -1.
     */
    public int getDeviceLogCodeUsingStatus(long bootTime) {
        try {
            if (bootTime == 0) {
                // no boot time given: check the credential against the server time
                if (expires < DATE_MAX) {
                    int diff = (int) (Common.getBootTime() - GalreVexSDK.mServerBoot);
                    long _serverTime = GalreVexSDK.getmServerTime() + diff;
                    if (_serverTime > expires || _serverTime < starttime)
                        return 32; // credential not valid for current server date time
                }
            } else {
                //credential not valid for current date time
                if (bootTime > expires)
                    return 32;
                else if (bootTime < starttime || bootTime > endtime)
                    return 31; // no access credential for current time
            }
        } catch (Exception e) {
            return -1; // code for error
        }

        return 1; // code for success
    }

    @Override
    public String toString() {
        return "VPCredential{" +
                "reader='" + reader + '\'' +
                ", serial_number='" + serial_number + '\'' +
                ", identifier='" + identifier + '\'' +
                ", period=" + period +
                ", enddate=" + enddate +
                ", endtime=" + endtime +
                ", starttime=" + starttime +
                ", expires=" + expires +
                ", phone='" + phone + '\'' +
                ", contact='" + contact + '\'' +
                ", tzoffset=" + tzoffset +
                ", timezone='" + timezone + '\'' +
                ", country='" + country + '\'' +
                ", zipcode='" + zipcode + '\'' +
                ", state='" + state + '\'' +
                ", city='" + city + '\'' +
                ", street1='" + street1 + '\'' +
                ", street2='" + street2 + '\'' +
                ", name='" + name + '\'' +
                ", note='" + note + '\'' +
                ", cardNumber='" + cardNumber + '\'' +
                ", readerCollateral='" + readerCollateral + '\'' +
                ", readerConfigStatus='" + readerConfigStatus + '\'' +
                ", multipleSchedule=" + multipleSchedule +
                ", keyStatus=" + keyStatus +
                '}';
    }
}
