/*
 * Internal callback delivering discovered readers as a list, with no error argument.
 */
package com.galrevex.sdk;

import java.util.List;

interface IInternalDiscoverReadersCallback {
    void onDiscoverReaders(List<VPReader> readerList);
}
