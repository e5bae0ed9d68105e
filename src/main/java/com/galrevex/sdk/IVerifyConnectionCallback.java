package com.galrevex.sdk;

//
// Interface for verifying the connection with the server
//
public interface IVerifyConnectionCallback {
    /**
     * Only a VPError is reported; no data object accompanies it.
     */
    void onVerifyConnection(VPError error);
}
