package com.galrevex.sdk;

//
// Interface for unlocking a reader
//
public interface IUnlockReaderCallback {
    /**
     * onUnlockReader carries a credential, while onUnlockReaderFinished carries only an error.
     */
    void onUnlockReader(VPError error, VPCredential credential);
    void onUnlockReaderFinished(VPError error);
}
