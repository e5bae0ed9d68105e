package com.galrevex.sdk;

//
// Interface for authenticating user
//
public interface IAuthenticateUserCallback {
    /**
     * Takes the same arguments as the verify, reset and add user callbacks.
     */
    void onAuthenticateUser(VPError error, VPUser user);
}
