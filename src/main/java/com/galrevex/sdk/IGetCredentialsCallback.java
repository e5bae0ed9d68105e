package com.galrevex.sdk;

import java.util.HashMap;
import java.util.List;

//
// Interface for getting the user's credentials
//
public interface IGetCredentialsCallback {
    /**
     * Credentials arrive grouped in a map from a String key to a list.
     */
    void onGetCredentials(VPError error, HashMap<String, List<VPCredential>> credentials);
}
