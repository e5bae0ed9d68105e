/*
 * Callback receiving a VPError and VPUser after adding a user.
 */
package com.galrevex.sdk;

public interface IAddUserCallback {
    void onAddUser(VPError error, VPUser user);
}
