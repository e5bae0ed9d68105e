/*
 * Public mutable holder of one audit record: serial, event text and long timestamp.
 */
package com.galrevex.sdk;

public class InternalAudit {
    public String serial;
    public String genvizpin;
    public String event;
    public long timestamp;
}
