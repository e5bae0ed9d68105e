/*
 * Mutable record of one reader interaction, built through chained setters that each return this.
 * Twenty-one core fields start as "" (phoneTime as 0) and are carried over by createDeviceLog.
 * Five timing fields are initialized at declaration, left out of toString, and reset to "" in the
 * copy. Setters accept null, so getters return "" only until a field is set otherwise.
 */
package com.galrevex.sdk;

public class DeviceLog {
    private String pin;
    private String serverTime;
    private String estimatedRealServerTime;
    private String messageId;
    private long phoneTime;
    private String multiOutput;
    private String keys;
    private String readerName;
    private String readerTime;
    private String pinExpires;
    private String pinType;
    private String event;
    private String eventMessage;
    private String readerDetected;
    private String type;
    private String readerFirmware;
    private String connectionType;
    private String readerSite;
    private String readerSerial;
    private String locationId;
    private String readerSignalStrength;

    /**
     * These five are not constructor parameters; both constructors leave them "", so
     * createDeviceLog drops any values set on the source.
     */
    private String computedServerTime = "";
    private String actualPhoneTime = "";
    private String phoneBootTime = "";
    private String timeSentToReader = "";
    private String serverBootTime = "";

    /**
     * Makes every core string non-null up front so toString and getters never see null on a fresh
     * instance.
     */
    public DeviceLog() {
        pin = "";
        serverTime = "";
        estimatedRealServerTime = "";
        messageId = "";
        phoneTime = 0;
        multiOutput = "";
        keys = "";
        readerName = "";
        readerTime = "";
        pinExpires = "";
        pinType = "";
        event = "";
        locationId = "";
        eventMessage = "";
        readerSignalStrength = "";
        readerDetected = "";
        type = "";
        readerFirmware = "";
        connectionType = "";
        readerSite = "";
        readerSerial = "";
    }

    /**
     * Reachable only from inside DeviceLog; here, only createDeviceLog calls it. Every parameter
     * except pPhoneTime is a String, so swapping two arguments still compiles; keep the call in
     * createDeviceLog in exactly this order.
     */
    private DeviceLog(String pPin,
                      String pServerTime,
                      String pEstimatedRealServerTime,
                      String pMessageId,
                      long pPhoneTime,
                      String pMultiOutput,
                      String pKeys,
                      String pReaderName,
                      String pReaderTime,
                      String pPinExpires,
                      String pPinType,
                      String pEvent,
                      String pLocationId,
                      String pEventMessage,
                      String pReaderSignalStrength,
                      String pReaderDetected,
                      String pType,
                      String pReaderFirmware,
                      String pConnectionType,
                      String pReaderSite,
                      String pReaderSerial
    ) {
        // Explicit resets repeat the field initializers and guarantee the copy starts with empty
        // timing fields.
        computedServerTime = "";
        actualPhoneTime = "";
        phoneBootTime = "";
        timeSentToReader = "";
        serverBootTime = "";

        pin = pPin;
        serverTime = pServerTime;
        estimatedRealServerTime = pEstimatedRealServerTime;
        messageId = pMessageId;
        phoneTime = pPhoneTime;
        multiOutput = pMultiOutput;
        keys = pKeys;
        readerName = pReaderName;
        readerTime = pReaderTime;
        pinExpires = pPinExpires;
        pinType = pPinType;
        event = pEvent;
        locationId = pLocationId;
        eventMessage = pEventMessage;
        readerSignalStrength = pReaderSignalStrength;
        readerDetected = pReaderDetected;
        type = pType;
        readerFirmware = pReaderFirmware;
        connectionType = pConnectionType;
        readerSite = pReaderSite;
        readerSerial = pReaderSerial;
    }

    public String getLocationId() {
        return locationId;
    }

    /**
     * Like every setter here, it returns this so calls can be chained before createDeviceLog.
     */
    public DeviceLog setLocationId(String pLocationId) {
        locationId = pLocationId;
        return this;
    }

    public String getPin() {
        return pin;
    }

    public DeviceLog setPin(String pin) {
        this.pin = pin;
        return this;
    }

    public String getServerTime() {
        return serverTime;
    }

    public DeviceLog setServerTime(String serverTime) {
        this.serverTime = serverTime;
        return this;
    }

    public String getEstimatedRealServerTime() {
        return estimatedRealServerTime;
    }

    public DeviceLog setEstimatedRealServerTime(String estimatedRealServerTime) {
        this.estimatedRealServerTime = estimatedRealServerTime;
        return this;
    }

    public String getMessageId() {
        return messageId;
    }

    public DeviceLog setMessageId(String messageId) {
        this.messageId = messageId;
        return this;
    }

    /**
     * The only numeric field; it defaults to 0 rather than "" and prints unquoted in toString.
     */
    public long getPhoneTime() {
        return phoneTime;
    }

    public DeviceLog setPhoneTime(long phoneTime) {
        this.phoneTime = phoneTime;
        return this;
    }

    public String getMultiOutput() {
        return multiOutput;
    }

    public DeviceLog setMultiOutput(String multiOutput) {
        this.multiOutput = multiOutput;
        return this;
    }

    public String getKeys() {
        return keys;
    }

    public DeviceLog setKeys(String keys) {
        this.keys = keys;
        return this;
    }

    public String getReaderName() {
        return readerName;
    }

    public DeviceLog setReaderName(String readerName) {
        this.readerName = readerName;
        return this;
    }

    public String getReaderTime() {
        return readerTime;
    }

    public DeviceLog setReaderTime(String readerTime) {
        this.readerTime = readerTime;
        return this;
    }

    public String getPinExpires() {
        return pinExpires;
    }

    public DeviceLog setPinExpires(String pinExpires) {
        this.pinExpires = pinExpires;
        return this;
    }

    public String getPinType() {
        return pinType;
    }

    public DeviceLog setPinType(String pinType) {
        this.pinType = pinType;
        return this;
    }

    public String getEvent() {
        return event;
    }

    public DeviceLog setEvent(String event) {
        this.event = event;
        return this;
    }

    public String getEventMessage() {
        return eventMessage;
    }

    public DeviceLog setEventMessage(String eventMessage) {
        this.eventMessage = eventMessage;
        return this;
    }

    public DeviceLog setReaderDetected(String readerDetected) {
        this.readerDetected = readerDetected;
        return this;
    }

    public DeviceLog setReaderSignalStrength(String readerSignalStrength) {
        this.readerSignalStrength = readerSignalStrength;
        return this;
    }

    public String getReaderDetected() {
        return readerDetected;
    }

    public String getReaderSignalStrength() {
        return readerSignalStrength;
    }

    public DeviceLog setType(String type) {
        this.type = type;
        return this;
    }

    public String getType() {
        return type;
    }

    public DeviceLog setReaderFirmware(String readerFirmware) {
        this.readerFirmware = readerFirmware;
        return this;
    }

    public String getReaderFirmware() {
        return readerFirmware;
    }

    public DeviceLog setConnectionType(String connectionType) {
        this.connectionType = connectionType;
        return this;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public DeviceLog setReaderSerial(String readerSerial) {
        this.readerSerial = readerSerial;
        return this;
    }

    public DeviceLog setReaderSite(String readerSite) {
        this.readerSite = readerSite;
        return this;
    }

    public String getReaderSerial() {
        return readerSerial;
    }

    public String getReaderSite() {
        return readerSite;
    }

    /**
     * Lists the 21 core fields only; the five timing fields never appear, and null values print as
     * "null".
     */
    @Override
    public String toString() {
        return "DeviceLog{" +
                "pin='" + pin + '\'' +
                ", serverTime='" + serverTime + '\'' +
                ", estimatedRealServerTime='" + estimatedRealServerTime + '\'' +
                ", messageId='" + messageId + '\'' +
                ", phoneTime=" + phoneTime +
                ", multiOutput='" + multiOutput + '\'' +
                ", keys='" + keys + '\'' +
                ", readerName='" + readerName + '\'' +
                ", readerTime='" + readerTime + '\'' +
                ", pinExpires='" + pinExpires + '\'' +
                ", pinType='" + pinType + '\'' +
                ", event='" + event + '\'' +
                ", locationId='" + locationId + '\'' +
                ", eventMessage='" + eventMessage + '\'' +
                ", readerSignalStrength='" + readerSignalStrength + '\'' +
                ", readerDetected='" + readerDetected + '\'' +
                ", type='" + type + '\'' +
                ", readerFirmware='" + readerFirmware + '\'' +
                ", connectionType='" + connectionType + '\'' +
                ", readerSite='" + readerSite + '\'' +
                ", readerSerial='" + readerSerial + '\'' +
                '}';
    }

    /**
     * Timing accessors; unlike the core fields these survive only on the instance where they were
     * set.
     */
    public String getComputedServerTime() {
        return computedServerTime;
    }

    public DeviceLog setComputedServerTime(String computedServerTime) {
        this.computedServerTime = computedServerTime;
        return this;
    }

    public String getActualPhoneTime() {
        return actualPhoneTime;
    }

    public DeviceLog setActualPhoneTime(String actualPhoneTime) {
        this.actualPhoneTime = actualPhoneTime;
        return this;
    }

    public String getPhoneBootTime() {
        return phoneBootTime;
    }

    public DeviceLog setPhoneBootTime(String phoneBootTime) {
        this.phoneBootTime = phoneBootTime;
        return this;
    }

    public String getTimeSentToReader() {
        return timeSentToReader;
    }

    public DeviceLog setTimeSentToReader(String timeSentToReader) {
        this.timeSentToReader = timeSentToReader;
        return this;
    }

    public String getServerBootTime() {
        return serverBootTime;
    }

    public DeviceLog setServerBootTime(String serverBootTime) {
        this.serverBootTime = serverBootTime;
        return this;
    }

    /**
     * Returns a new instance holding the current core values; strings are immutable, so later
     * setter calls on either object do not affect the other. The timing fields come back as "".
     */
    public DeviceLog createDeviceLog() {
        return new DeviceLog(pin,
                serverTime,
                estimatedRealServerTime,
                messageId,
                phoneTime,
                multiOutput,
                keys,
                readerName,
                readerTime,
                pinExpires,
                pinType,
                event,
                locationId,
                eventMessage,
                readerSignalStrength,
                readerDetected,
                type,
                readerFirmware,
                connectionType,
                readerSite,
                readerSerial);
    }
}
