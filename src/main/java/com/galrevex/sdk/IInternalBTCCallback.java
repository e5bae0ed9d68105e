/*
 * Internal callback that reports only a VPError for an unlock attempt.
 */
package com.galrevex.sdk;

interface IInternalBTCCallback {
    void onUnlockStatus(VPError error);
}
