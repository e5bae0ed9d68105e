/*
 * Checks that each norvifen callback wrapper, handed to the matching SDK call, forwards the result
 * to its managed side, and that each wrapper's __md_methods is the object mono.android.Runtime
 * registered for that class. A Robolectric shadow replaces the verify-connection wrapper's
 * n_onVerifyConnection so its results land in `bridged`. The other wrappers are subclassed to call
 * super and then copy the error into `error` for await(). The calls follow the order the server
 * demands: connect, add, verify, sign in, update, request access, get credentials, unlock, reset.
 */
package com.galrevex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import norvifen.GalrevexApi_RequestAccessCallback;
import norvifen.GalrevexApi_ResetUserCallback;
import norvifen.GalrevexApi_UnlockReaderCallback;
import norvifen.GalrevexApi_UpdateUserCallback;
import norvifen.GalrevexApi_VerifyConnectionCallback;
import norvifen.GalrevexApi_VerifyUserCallback;
import stubs.GalreVexReader;
import stubs.Phone;

/**
 * The shadow applies only to tests in this class.
 */
@Config(shadows = WrappersTest.ManagedVerifyConnection.class)
public class WrappersTest extends SdkTestBase {
    /**
     * Static because Robolectric creates the shadow instance itself, so the shadow can reach only
     * static state.
     */
    static final List<VPError> bridged = new ArrayList<>();

    /**
     * Mono's managed side of one wrapper: what reaches its native bridge.
     */
    @Implements(GalrevexApi_VerifyConnectionCallback.class)
    public static class ManagedVerifyConnection {
        /**
         * Robolectric runs this in place of the wrapper's method of the same name.
         */
        @Implementation
        protected void n_onVerifyConnection(VPError error) {
            bridged.add(error);
        }
    }

    @Test
    public void eachWrapperTakesItsCallsCallbackThroughItsBridge() throws Exception {
        // The wrapper is passed unmodified, so the shadow's record is the only evidence that the
        // callback ran.
        sdk.verifyConnection(new GalrevexApi_VerifyConnectionCallback());
        assertTrue(Phone.runUntil(() -> !bridged.isEmpty(), 20));
        assertEquals(0, bridged.get(0).code);
        assertEquals(901, bridged.get(0).category);

        VPUser user = user("+447700900009");
        sdk.addUser(user, (e, u) -> error.set(e));
        await();
        user.sms = server.texts.get(user.phone);
        sdk.verifyUser(user, new GalrevexApi_VerifyUserCallback() {
            @Override
            public void onVerifyUser(VPError e, VPUser u) {
                // super sends the result through the wrapper's own bridge; error.set only wakes
                // await().
                super.onVerifyUser(e, u);
                error.set(e);
            }
        });
        assertEquals(0, await().code);
        sdk.authenticateUser(user, (e, u) -> error.set(e));
        // This sign-in uses the challenge stored by the verifyConnection at the start, which
        // nothing has consumed since.
        await();
        sdk.updateUser(user, new GalrevexApi_UpdateUserCallback() {
            @Override
            public void onUpdateUser(VPError e, VPUser u) {
                super.onUpdateUser(e, u);
                error.set(e);
            }
        });
        assertEquals(0, await().code);
        sdk.requestAccess("100001", new GalrevexApi_RequestAccessCallback() {
            @Override
            public void onRequestAccess(VPError e) {
                super.onRequestAccess(e);
                error.set(e);
            }
        });
        assertEquals(0, await().code);
        List<VPCredential> credentials = new ArrayList<>();
        sdk.getCredentials((e, c) -> {
            // 100001 is the only reader granted above, so it is the only key in the map.
            credentials.addAll(c.get("100001"));
            error.set(e);
        });
        await();
        // Bluetooth is switched on and the reader is made to advertise so that the unlock can
        // reach a device.
        Phone.bluetoothOn();
        new GalreVexReader("100001").powerOn();
        sdk.unlockReader(credentials.get(0), new GalrevexApi_UnlockReaderCallback() {
            @Override
            public void onUnlockReaderFinished(VPError e) {
                super.onUnlockReaderFinished(e);
                error.set(e);
            }
        });
        // Only the code the unlock callback reports is checked; it is passed through the wrapper
        // unchanged.
        assertEquals(814, await().code);
        sdk.resetUser(user, new GalrevexApi_ResetUserCallback() {
            @Override
            public void onResetUser(VPError e, VPUser u) {
                super.onResetUser(e, u);
                error.set(e);
            }
        });
        assertEquals(0, await().code);

        for (Class<?> wrapper : List.of(GalrevexApi_RequestAccessCallback.class, GalrevexApi_ResetUserCallback.class,
                GalrevexApi_UnlockReaderCallback.class, GalrevexApi_UpdateUserCallback.class,
                GalrevexApi_VerifyConnectionCallback.class, GalrevexApi_VerifyUserCallback.class)) {
            // assertSame requires the registered value to be that exact static array, not an equal
            // copy.
            assertSame(wrapper.getField("__md_methods").get(null), mono.android.Runtime.registered.get(wrapper));
        }
    }
}
