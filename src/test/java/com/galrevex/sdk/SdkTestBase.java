package com.galrevex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubs.GalreVexServer;
import stubs.Phone;

/**
 * Starts the server stand-in on a free port and an SDK pointed at it. Each callback under test
 * hands its VPError to `error`, and await() runs the phone until one arrives.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    GalreVexServer server;
    GalreVexSDK sdk;
    final AtomicReference<VPError> error = new AtomicReference<>();

    @Before
    public void startServer() throws Exception {
        // VPBleManager is a process-wide singleton: give each test the phone's fresh adapter
        Field instance = VPBleManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        VPBleManager.getInstance().getFoundPeripherals().clear();
        server = new GalreVexServer(0);
        sdk = new GalreVexSDK(RuntimeEnvironment.getApplication(), server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    VPError await() throws InterruptedException {
        assertTrue("no callback", Phone.runUntil(() -> error.get() != null, 20));
        return error.getAndSet(null);
    }

    VPUser user(String phone) {
        return new VPUser("Ada", "Lovelace", "GB", phone, "secret1", 1, null);
    }

    /**
     * Signs the user up, verifies the texted code and signs in.
     */
    VPUser signIn(String phone) throws InterruptedException {
        VPUser user = user(phone);
        sdk.verifyConnection(error::set);
        assertEquals(0, await().code);
        sdk.addUser(user, (e, u) -> error.set(e));
        assertEquals(0, await().code);
        user.sms = server.texts.get(phone);
        sdk.verifyUser(user, (e, u) -> error.set(e));
        assertEquals(0, await().code);
        sdk.authenticateUser(user, (e, u) -> error.set(e));
        assertEquals(0, await().code);
        return user;
    }

    /**
     * Signs in, asks for access to each reader and fetches the credentials.
     */
    HashMap<String, List<VPCredential>> credentials(String... serials) throws InterruptedException {
        signIn("+447700900001");
        for (String serial : serials) {
            sdk.requestAccess(serial, error::set);
            assertEquals(0, await().code);
        }
        AtomicReference<HashMap<String, List<VPCredential>>> credentials = new AtomicReference<>();
        sdk.getCredentials((e, c) -> {
            credentials.set(c);
            error.set(e);
        });
        assertEquals(0, await().code);
        return credentials.get();
    }
}
