/*
 * Callback receiving a VPError and VPUser after updating a user.
 */
package com.galrevex.sdk;

public interface IUpdateUserCallback {
    void onUpdateUser(VPError error, VPUser user);
}
