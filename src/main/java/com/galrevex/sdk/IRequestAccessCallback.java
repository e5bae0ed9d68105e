package com.galrevex.sdk;

//
// Interface for requesting access to a reader
//
public interface IRequestAccessCallback {
    /**
     * Only a VPError is reported; no data object accompanies it.
     */
    void onRequestAccess(VPError error);
}
