/*
 * Internal callbacks for one BLE exchange: link, audit, unlock status, DeviceLog creation with
 * connection status, and completion.
 */
package com.galrevex.sdk;

interface IInternalBLECallback {
    void onCompleteLink(VPError error, InternalLink link);
    void onReceiveAudit(VPError error, InternalAudit audit);
    void onUnlockStatus(VPError error);
    void onCreateDeviceLog(VPError error, DeviceLog deviceLog, boolean deviceConnectionStatus);
    void onBLECommunicationFinished(VPError error);

}
