/*
 * Static helpers that produce and persist device identifiers and hash challenge strings.
 * GetBluetooth and GetUUId each read a value from the default SharedPreferences, create it only
 * when the stored value is empty, and commit it. Later calls therefore return the same value until
 * the app's preferences are cleared. GetCleanUUID derives a 12-character form from GetUUId, and
 * HashChallenge turns a string into uppercase SHA-256 hex through bytesToHex.
 */
package com.galrevex.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.UUID;

class Common {
    /**
     * Lookup table for bytesToHex, indexed by a 4-bit value from 0 to 15.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static long getBootTime() {
        // Seconds since boot, including deep sleep; integer division truncates, so 2,999 ms gives
        // 2.
        return SystemClock.elapsedRealtime() / 1000;
    }

    public static String GetBluetooth(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The cached id short-circuits all lookups below; once it is stored, the adapter is never
        // queried again.
        String BT_ADDRESS = prefs.getString("SDK_DEVICE_ID", "");

        if ("".equals(BT_ADDRESS)) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            BT_ADDRESS = adapter != null ? adapter.getAddress() : null;
            try {
                // By operator precedence this reads null || (placeholder && SDK >= M), so a null
                // address triggers the lookup on any API level.
                if (BT_ADDRESS == null || BT_ADDRESS.compareTo("02:00:00:00:00:00") == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    BT_ADDRESS = Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
                    CustomLog.printOutJson("bluetooth address is available " + BT_ADDRESS);
                }

            } catch (Exception e) {
                CustomLog.printOutJson("exception when getting bluetooth address");
                e.printStackTrace();
            }
            try {
                // Second chance: covers the settings lookup returning null or an empty string.
                if (BT_ADDRESS == null || BT_ADDRESS.compareTo("") == 0) {
                    BT_ADDRESS = Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
                    CustomLog.printOutJson("bluetooth address is available " + BT_ADDRESS);
                }

            } catch (Exception e) {
                CustomLog.printOutJson("exception when getting bluetooth address");
                e.printStackTrace();
            }


            // No usable address: build a MAC-like id from a random UUID
            if (BT_ADDRESS == null || BT_ADDRESS.compareTo("02:00:00:00:00:00") == 0  || BT_ADDRESS.compareTo("") == 0 ) {
                BT_ADDRESS = UUID.randomUUID().toString();
                // Takes 12 hex digits around the dash at index 8, e.g. "1a2b3c4d-5e6f-..." becomes
                // "1A:2B:3C:4D:5E:6F".
                BT_ADDRESS = (BT_ADDRESS.substring(0,2) + ":"
                        + BT_ADDRESS.substring(2,4) + ":"
                        + BT_ADDRESS.substring(4,6) + ":"
                        + BT_ADDRESS.substring(6,8) + ":"
                        + BT_ADDRESS.substring(9,11) + ":"
                        + BT_ADDRESS.substring(11,13)).toUpperCase();
                CustomLog.printOutJson("bluetooth address is not available, this is the generated one " + BT_ADDRESS);
            }

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("SDK_DEVICE_ID", BT_ADDRESS);
            // commit() writes synchronously, so the id is on disk before it is returned.
            editor.commit();
        }



        return BT_ADDRESS;
    }

    public static String GetUUId(final Context context) {
        String id = PreferenceManager.getDefaultSharedPreferences(context).getString("DEVICE_UUID", "");
        if (id.equals("")) {
            id = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("DEVICE_UUID", id);
            editor.commit();
        }

        return id;
    }

    public static String GetCleanUUID(final Context context) {
        final String galrevexUUID = GetUUId(context).replace("-", "").replace(":", "");
        // Assumes at least 12 characters remain after stripping; a generated UUID leaves 32, e.g.
        // "1a2b3c4d-5e6f-..." gives "1a2b3c4d5e6f", still lowercase.
        return galrevexUUID.substring(0,12);
    }

    /**
     * Hashes the platform-default-charset bytes of challenge and returns 64 uppercase hex
     * characters. Any exception, including a null challenge, is swallowed, and the result is "".
     */
    public static String HashChallenge(String challenge) {
        String shaString = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(challenge.getBytes());
            shaString = bytesToHex(md.digest());

        } catch (Exception ex) {}

        return shaString;
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking removes sign extension, so byte -1 becomes 255 and encodes as "FF"; 0x0A
            // encodes as "0A". An empty array yields "".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
