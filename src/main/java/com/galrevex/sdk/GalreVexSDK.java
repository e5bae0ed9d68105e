/*
 * Signs a user in to a JSON-over-HTTP server, loads their credentials, and drives Bluetooth LE
 * reader discovery and unlocks through the VPBleManager singleton. Each server call goes through
 * post, which adds the session, sends the params and turns either a transport failure or the
 * reply's error field into a VPError. The reply handlers fill shared state that later calls read.
 * verifyConnection stores the challenge and server clock, authenticateUser stores the session, and
 * getCredentials stores each credential's secret half and its reader's pending link. Two internal
 * callbacks receive discovery and unlock events. They decode reader status, pass results on to the
 * app's most recently given callback, and post links, audits and device logs back to the server.
 * The calls therefore need an order: verifyConnection before authenticateUser, and getCredentials
 * before unlockReader.
 */
package com.galrevex.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The SDK's public entry. It signs users in to the GalreVex server, fetches their credentials,
 * finds GalreVex readers over Bluetooth LE and unlocks them. Every server call is a POST of a JSON
 * object to {serverUrl}/{action}; the reply's "error" (0 = ok) and "message" become the VPError.
 */
public class GalreVexSDK {

    /**
     * Sent as the status with every reader list that the internal discovery callback hands to the
     * app.
     */
    public static final VPError RET_BT_SUCCESS = new VPError(0, "Success", 901);
    /**
     * Sent through the caller's callback before any network call whenever a VPUser check fails, so
     * a bad user never reaches the server.
     */
    private static final VPError RET_INVALID_USER = new VPError(19, "The user's details are missing or invalid.", 900);

    public static boolean lowPowerScan = false;
    public static boolean isDeviceLogForWriteUnlock = false;
    public static boolean mTrustedTime = false;
    /**
     * Static, so all SDK instances share one server clock; unlockReader adds the boot time elapsed
     * since mServerBoot to it.
     */
    public static long mServerTime = 0; // server clock in seconds, read at mServerBoot
    public static long mServerBoot = 0; // Common.getBootTime() when mServerTime was read

    private static final int SERVER_TIMEOUT = 30;

    private Context mContext;
    private String mServerUrl;
    /**
     * Filled only by a successful verifyConnection and read by authenticateUser, which hashes it
     * together with the password.
     */
    private String mChallenge;
    /**
     * Filled by a successful authenticateUser; post adds it to every later request.
     */
    private String mSession;
    /**
     * Package-visible, so the tests in this package read and change the stored secrets and links
     * directly. mSecrets maps each delivered credential to its secret half, and mLinks holds
     * pending links by reader serial.
     */
    HashMap<VPCredential, InternalGalreVex> mSecrets = new HashMap<>();
    HashMap<String, InternalLink> mLinks = new HashMap<>();
    private IDetectReadersCallback mDetectReadersCallback;
    /**
     * Only one unlock's callback and credential are held at a time; a new unlockReader replaces
     * them for all later events.
     */
    private IUnlockReaderCallback mUnlockReaderCallback;
    private VPCredential mUnlockCredential;

    public GalreVexSDK(Context context, String serverUrl) {
        mContext = context;
        mServerUrl = serverUrl;
    }

    public static long getmServerTime() {
        return mServerTime;
    }

    public void verifyConnection(final IVerifyConnectionCallback callback) {
        post("verify_connection", params("device_id", Common.GetBluetooth(mContext)), (error, reply) -> {
            // The stored time, boot mark and challenge change only on success; after a failure the
            // earlier values stay in use.
            if (error.code == 0) {
                mServerTime = reply.optLong("time");
                mServerBoot = Common.getBootTime();
                mTrustedTime = true;
                mChallenge = reply.optString("challenge");
            }
            callback.onVerifyConnection(error);
        });
    }

    public void addUser(final VPUser user, final IAddUserCallback callback) {
        if (!user.hasValidAddParams()) {
            callback.onAddUser(RET_INVALID_USER, user);
            return;
        }
        post("add_user", user.getUserParams(), (error, reply) -> callback.onAddUser(error, user));
    }

    public void verifyUser(final VPUser user, final IVerifyUserCallback callback) {
        if (!user.hasValidVerifyParams()) {
            callback.onVerifyUser(RET_INVALID_USER, user);
            return;
        }
        post("verify_user", params("username", user.phone, "password", user.password, "sms", user.sms),
                (error, reply) -> callback.onVerifyUser(error, user));
    }

    public void authenticateUser(final VPUser user, final IAuthenticateUserCallback callback) {
        if (!user.hasValidAuthParams()) {
            callback.onAuthenticateUser(RET_INVALID_USER, user);
            return;
        }
        // The password is never sent as-is; what is sent is the hash of the stored challenge
        // followed by the password.
        post("authenticate_user", params("username", user.phone,
                "password", Common.HashChallenge(mChallenge + user.password),
                "device_id", Common.GetBluetooth(mContext)), (error, reply) -> {
            if (error.code == 0) {
                mSession = reply.optString("session");
            }
            callback.onAuthenticateUser(error, user);
        });
    }

    public void resetUser(final VPUser user, final IResetUserCallback callback) {
        if (!user.hasValidResetParams()) {
            callback.onResetUser(RET_INVALID_USER, user);
            return;
        }
        post("reset_user", params("username", user.phone), (error, reply) -> callback.onResetUser(error, user));
    }

    public void updateUser(final VPUser user, final IUpdateUserCallback callback) {
        if (!user.hasValidBluetooth()) {
            callback.onUpdateUser(RET_INVALID_USER, user);
            return;
        }
        post("update_user", user.getUserParams(), (error, reply) -> callback.onUpdateUser(error, user));
    }

    public void requestAccess(String readerSerial, final IRequestAccessCallback callback) {
        post("request_access", params("serial_number", readerSerial), (error, reply) -> callback.onRequestAccess(error));
    }

    /**
     * Delivers the credentials grouped by serial_number, and keeps each one's secret half and its
     * reader's pending LINK for unlockReader.
     */
    public void getCredentials(final IGetCredentialsCallback callback) {
        post("get_credentials", params(), (error, reply) -> {
            HashMap<String, List<VPCredential>> credentials = new HashMap<>();
            if (error.code == 0) {
                // Both maps are emptied only after a successful reply, so a failed fetch keeps the
                // earlier secrets and links while the app receives an empty map.
                mSecrets.clear();
                mLinks.clear();
                JSONArray list = reply.optJSONArray("credentials");
                // A reply without a credentials array gives code 0 with an empty map.
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject item = list.optJSONObject(i);
                    VPCredential credential = fill(new VPCredential(), item);
                    // The same JSON item fills both objects, and each one takes only the public
                    // fields it declares.
                    mSecrets.put(credential, fill(new InternalGalreVex(), item));
                    if (item.optJSONObject("link") != null) {
                        mLinks.put(credential.serial_number, fill(new InternalLink(), item.optJSONObject("link")));
                    }
                    // Credentials sharing a serial are grouped together; two items for "100001"
                    // end up as one list of two under that key.
                    credentials.computeIfAbsent(credential.serial_number, k -> new ArrayList<>()).add(credential);
                }
            }
            callback.onGetCredentials(error, credentials);
        });
    }

    /**
     * Starts or stops looking for readers; both go through the one internal callback.
     */
    public VPError detectReaders(boolean start, IDetectReadersCallback callback) {
        // The latest callback replaces the earlier one, so a stop call's callback also gets any
        // later discovery results.
        mDetectReadersCallback = callback;
        return VPBleManager.getInstance().startDiscovery(start, mDiscoverReadersCallback);
    }

    /**
     * Unlocks the credential's reader. The reader's clock is read from its advertised message id
     * when it has been seen, else the server time stands in for it.
     */
    public VPError unlockReader(VPCredential credential, IUnlockReaderCallback callback) {
        InternalGalreVex secret = mSecrets.get(credential);
        // Estimates the server's current time; for example, 5000 read at boot time 100 becomes
        // 5060 at boot time 160.
        long serverTime = Common.getBootTime() - mServerBoot + mServerTime;
        long readerTime = serverTime;
        // A peripheral is present only if the scanner has seen this reader; otherwise the server
        // time above also serves as the reader time.
        VPPeripheral peripheral = VPBleManager.getInstance().getFoundPeripherals().get(secret.serial_number);
        if (peripheral != null) {
            // the message id starts with the reader's clock, least significant byte first
            String id = peripheral.revisedParseAdvertisement(secret.reader_app_key);
            // Reverses the first four bytes into one hex number; an id beginning "78563412" gives
            // "12345678", which is 305419896.
            readerTime = Long.parseLong(id.substring(6, 8) + id.substring(4, 6) + id.substring(2, 4) + id.substring(0, 2), 16);
        }
        // Stored so that mBluetoothCallback can report this unlock to the caller.
        mUnlockCredential = credential;
        mUnlockReaderCallback = callback;
        // The link argument is null when the reader has no pending link.
        return VPBleManager.getInstance().startUnlock(secret, Common.GetCleanUUID(mContext),
                mLinks.get(secret.serial_number), serverTime, mBluetoothCallback, readerTime);
    }

    private final IInternalDiscoverReadersCallback mDiscoverReadersCallback = new IInternalDiscoverReadersCallback() {
        @Override
        public void onDiscoverReaders(List<VPReader> readerList) {
            for (VPReader reader : readerList) {
                // Readers start as unknown; only a reader whose serial matches a stored secret
                // gets its status decrypted.
                reader.status = VPReader.READER_STATUS_UNKNOWN;
                for (InternalGalreVex secret : mSecrets.values()) {
                    if (secret.serial_number.equals(reader.serial_number)) {
                        // the first byte of the decrypted status block holds the status flags
                        reader.status = Integer.parseInt(VPUtils.decryptData(secret.reader_app_key, reader.rawstatus).substring(0, 2), 16);
                        reader.hasAudits = reader.getStatus(VPReader.READER_STATUS_HAS_AUDITS) == VPReader.READER_STATUS_YES;
                        reader.hasMessages = mLinks.containsKey(reader.serial_number);
                    }
                }
            }
            // The status is RET_BT_SUCCESS whatever the readers' contents, including for an empty
            // list.
            mDetectReadersCallback.onDetectReaders(RET_BT_SUCCESS, readerList);
        }
    };

    private final IInternalBLECallback mBluetoothCallback = new IInternalBLECallback() {
        @Override
        public void onCompleteLink(VPError error, InternalLink link) {
            // The link is dropped before the server is told, so later unlocks of that reader send
            // no link until getCredentials stores one again.
            mLinks.remove(link.reader);
            // Sends every declared field of the link, and the server's answer is discarded.
            post("link_complete", fields(link), IGNORE);
        }

        @Override
        public void onReceiveAudit(VPError error, InternalAudit audit) {
            post("audit", fields(audit), IGNORE);
        }

        @Override
        public void onUnlockStatus(VPError error) {
            // Uses the credential and callback saved by the latest unlockReader call.
            mUnlockReaderCallback.onUnlockReader(error, mUnlockCredential);
        }

        @Override
        public void onCreateDeviceLog(VPError error, DeviceLog deviceLog, boolean deviceConnectionStatus) {
            post("device_log", fields(deviceLog), IGNORE);
        }

        @Override
        public void onBLECommunicationFinished(VPError error) {
            mUnlockReaderCallback.onUnlockReaderFinished(error);
        }
    };

    private interface Reply {
        void onReply(VPError error, JSONObject reply);
    }

    /**
     * Used for reports whose server answer, error included, is not passed on.
     */
    private static final Reply IGNORE = (error, reply) -> { };

    /**
     * Runs one server call through WebDataDownload and hands its outcome to the reply on the main
     * thread. A transport failure keeps WebData's own error.
     */
    private void post(String action, HashMap params, final Reply reply) {
        // Writes the session into the caller's map itself; before authenticateUser has succeeded,
        // the value is null.
        params.put("session", mSession);
        final WebDataDownload download = new WebDataDownload();
        download.setParams(new JSONObject(params));
        download.setTimeout(SERVER_TIMEOUT);
        download.Start(mServerUrl + "/" + action, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                WebData data = download.getData();
                // The transport's own error code is the result unless the request itself
                // succeeded.
                VPError error = new VPError(data.getError(), data.getMessage(), 900);
                JSONObject json = null;
                if (data.getError() == 0) {
                    try {
                        json = new JSONObject(data.getData());
                        int code = json.getInt("error");
                        // A reply of {"error":0,"message":"ok"} gives code 0 with category 901,
                        // and {"error":5} gives code 5 with category 900 and an empty message.
                        error = new VPError(code, json.optString("message"), code == 0 ? 901 : 900);
                    } catch (Exception ex) {
                        // A body that is not JSON, or that has no integer "error" field, becomes
                        // code 17 with the exception text as its message.
                        error = new VPError(17, ex.toString(), 900);
                    }
                }
                reply.onReply(error, json);
            }
        });
    }

    private static HashMap<String, Object> params(Object... pairs) {
        HashMap<String, Object> params = new HashMap<>();
        // Arguments alternate key then value, so their count must be even; ("a", 1, "b", 2) gives
        // {a=1, b=2}.
        for (int i = 0; i < pairs.length; i += 2) {
            params.put((String) pairs[i], pairs[i + 1]);
        }
        return params;
    }

    /**
     * Every field of the object by its name, private ones included.
     */
    private static HashMap<String, Object> fields(Object source) {
        HashMap<String, Object> fields = new HashMap<>();
        // Only fields declared by the object's own class are included, not inherited ones.
        for (Field field : source.getClass().getDeclaredFields()) {
            try {
                field.setAccessible(true);
                fields.put(field.getName(), field.get(source));
            } catch (Exception ex) {
                CustomLog.e("GALREVEX_SDK", "could not read " + field.getName());
            }
        }
        return fields;
    }

    /**
     * Sets each public field that the JSON object names.
     */
    private static <T> T fill(T target, JSONObject json) {
        // getFields includes inherited public fields. A value the field cannot hold, such as a
        // JSON number in a String field, throws, is logged, and leaves the field unchanged.
        for (Field field : target.getClass().getFields()) {
            try {
                if (json.has(field.getName())) {
                    field.set(target, json.get(field.getName()));
                }
            } catch (Exception ex) {
                CustomLog.e("GALREVEX_SDK", "could not set " + field.getName());
            }
        }
        return target;
    }
}
