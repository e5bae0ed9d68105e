package com.galrevex.sdk;

//
// Interface for verifying user
//
public interface IVerifyUserCallback {
    /**
     * Delivers the error together with a VPUser in one call.
     */
    void onVerifyUser(VPError error, VPUser user);
}
