package com.galrevex.sdk;

//
// Interface for resetting the user
//
public interface IResetUserCallback {
    /**
     * Delivers the error together with a VPUser in one call.
     */
    void onResetUser(VPError error, VPUser user);
}
