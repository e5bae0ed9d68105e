package com.galrevex.sdk;

/**
 * The secret half of a credential: the reader, its PINs around the current period, its key and
 * the card number. Public fields with no constructor, filled from the server's reply.
 */
public class InternalGalreVex {
    public String serial_number;
    public String reader;
    public String name;
    public String currPIN;
    public String prevPIN;
    public String nextPIN;
    public long pin_expires;
    public int period;
    public String reader_app_key;
    public String multi_output;
    public String pin_id;
    public String cardNum;
}
