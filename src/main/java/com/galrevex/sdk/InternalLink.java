/*
 * Public mutable holder of reader, messages and message ID strings, delivered through
 * onCompleteLink.
 */
package com.galrevex.sdk;

public class InternalLink {

    public String reader;
    public String messages;
    public String messageID;
}
