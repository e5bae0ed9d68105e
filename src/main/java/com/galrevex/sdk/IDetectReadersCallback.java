/*
 * Callback receiving a VPError and the list of detected VPReader objects.
 */
package com.galrevex.sdk;

import java.util.List;

public interface IDetectReadersCallback {
    void onDetectReaders(VPError error, List<VPReader> readers);
}
