/*
 * Runs each SDK server call against the local HTTP server that SdkTestBase starts, waits for the
 * callback's VPError through await(), and checks the code and category, the JSON the server logged
 * in `received` by action, and the codes it put in `texts`. The server's rules fix the call order:
 * authenticate_user consumes the challenge that verify_connection stored for the device, so every
 * sign-in is preceded by a fresh verifyConnection, and every later call needs the session from a
 * successful sign-in.
 */
package com.galrevex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubs.GalreVexServer;

public class ServerCallsTest extends SdkTestBase {

    @Test
    public void verifyConnectionReadsTheServerClock() throws Exception {
        // mTrustedTime is static and shared by all tests, so it is cleared first; otherwise the
        // check below could pass on a value left by an earlier test.
        GalreVexSDK.mTrustedTime = false;
        sdk.verifyConnection(error::set);
        VPError result = await();
        assertEquals(0, result.code);
        // A success in this test comes with category 901, while the failures in the tests below
        // carry 900.
        assertEquals(901, result.category);
        assertTrue(GalreVexSDK.mTrustedTime);
        // A delta of 2 seconds lets the clock tick between the server's reply and this check.
        assertEquals(GalreVexServer.now(), GalreVexSDK.getmServerTime(), 2);
        assertEquals(Common.getBootTime(), GalreVexSDK.mServerBoot, 2);
    }

    @Test
    public void addUserSendsTheUserAndTheServerTextsACode() throws Exception {
        sdk.addUser(user("+447700900002"), (e, u) -> error.set(e));
        assertEquals(0, await().code);
        // Index 0 is the first add_user body the server received in this test.
        JSONObject sent = server.received.get("add_user").get(0);
        assertEquals("Lovelace", sent.getString("last_name"));
        assertEquals(1, sent.getInt("bluetooth"));
        // The server formats a random number below one million with %06d, so the code always has
        // six digits; 42, for example, becomes "000042".
        assertTrue(server.texts.get("+447700900002").matches("\\d{6}"));
    }

    @Test
    public void verifyUserTakesOnlyTheTextedCode() throws Exception {
        VPUser user = user("+447700900003");
        sdk.addUser(user, (e, u) -> error.set(e));
        await();
        String code = server.texts.get(user.phone);
        // This picks a code that cannot match: 000001 if the texted code happens to be 000000, and
        // 000000 otherwise.
        user.sms = code.equals("000000") ? "000001" : "000000";
        sdk.verifyUser(user, (e, u) -> error.set(e));
        VPError wrong = await();
        assertEquals(4, wrong.code);
        assertEquals(900, wrong.category);
        // The server clears a user's code only after a correct try, so the real code still works
        // after a wrong one.
        user.sms = code;
        sdk.verifyUser(user, (e, u) -> error.set(e));
        assertEquals(0, await().code);
    }

    @Test
    public void authenticateUserAnswersTheChallengeAndNeedsAVerifiedUser() throws Exception {
        VPUser user = user("+447700900004");
        sdk.verifyConnection(error::set);
        await();
        sdk.addUser(user, (e, u) -> error.set(e));
        await();
        sdk.authenticateUser(user, (e, u) -> error.set(e));
        // The user is added but never verified, and the server answers 5 for an unverified user as
        // well as for a bad password.
        assertEquals("unverified", 5, await().code);

        user = signIn("+447700900005");
        // Index 0 is the refused attempt above; index 1 comes from signIn.
        JSONObject sent = server.received.get("authenticate_user").get(1);
        assertEquals(Common.GetBluetooth(RuntimeEnvironment.getApplication()), sent.getString("device_id"));
        // 64 hex characters are a SHA-256 digest; the server compares them with SHA-256 of its
        // challenge followed by the stored password.
        assertEquals(64, sent.getString("password").length());

        // signIn's authentication consumed the challenge, so a new one must be fetched before the
        // next try.
        sdk.verifyConnection(error::set);
        await();
        user.password = "wrong";
        sdk.authenticateUser(user, (e, u) -> error.set(e));
        assertEquals("wrong password", 5, await().code);
    }

    @Test
    public void resetUserThenVerifyUserSetsTheNewPassword() throws Exception {
        VPUser user = signIn("+447700900006");
        // Only the phone is needed: the server finds the user by username and texts a new code.
        sdk.resetUser(new VPUser(null, null, null, user.phone, null, 0, null), (e, u) -> error.set(e));
        assertEquals(0, await().code);
        user.sms = server.texts.get(user.phone);
        // verify_user stores the password sent with it, so verifying the reset code makes
        // "newsecret" the password.
        user.password = "newsecret";
        sdk.verifyUser(user, (e, u) -> error.set(e));
        assertEquals(0, await().code);
        sdk.verifyConnection(error::set);
        await();
        sdk.authenticateUser(user, (e, u) -> error.set(e));
        assertEquals(0, await().code);
    }

    @Test
    public void updateUserSendsTheSignedInUsersDetails() throws Exception {
        VPUser user = signIn("+447700900007");
        user.first = "Augusta";
        user.bluetooth = 0;
        sdk.updateUser(user, (e, u) -> error.set(e));
        assertEquals(0, await().code);
        // The server merges every field of update_user except session into the stored details.
        JSONObject sent = server.received.get("update_user").get(0);
        assertEquals("Augusta", sent.getString("first_name"));
        assertEquals(0, sent.getInt("bluetooth"));
    }

    @Test
    public void requestAccessThenGetCredentialsGivesEachReadersPins() throws Exception {
        HashMap<String, List<VPCredential>> credentials = credentials("100001", "100002");
        assertEquals(2, credentials.size());
        for (String serial : credentials.keySet()) {
            VPCredential credential = credentials.get(serial).get(0);
            assertEquals(serial, credential.serial_number);
            assertEquals(VPCredential.ACTIVE, credential.getStatus(GalreVexServer.now()));
            InternalGalreVex secret = sdk.mSecrets.get(credential);
            // The server sets pin_expires to (n + 1) × length, where length is period × 60
            // seconds. With a 5-minute period and a clock at 1000 s, n = 3 and pin_expires = 1200,
            // so 1200 / 300 − 1 gives back 3.
            long period = secret.pin_expires / (secret.period * 60L) - 1;
            assertEquals(0, secret.pin_expires % (secret.period * 60L));
            // A delta of 1 allows for a period boundary passing between the fetch and this check.
            assertEquals(GalreVexServer.now() / (secret.period * 60L), period, 1);
            assertEquals(GalreVexServer.pin(secret.reader_app_key, period - 1), secret.prevPIN);
            assertEquals(GalreVexServer.pin(secret.reader_app_key, period), secret.currPIN);
            assertEquals(GalreVexServer.pin(secret.reader_app_key, period + 1), secret.nextPIN);
        }
        // Each credential is a copy of the reader's JSON, so mLinks holds an entry only for a
        // reader whose record has a link; the messages string is compared verbatim.
        assertNull(sdk.mLinks.get("100001"));
        assertEquals("0A0B0C0D0E0F,1011121314", sdk.mLinks.get("100002").messages);
    }

    @Test
    public void invalidUsersGetAnErrorAndNoRequestIsSent() throws Exception {
        // No await() here: each check reads `error` right after the call, so these failures must
        // be reported before the call returns, and the final check shows that no request reached
        // the server.
        VPUser user = user("+447700900008");
        user.last = "";
        sdk.addUser(user, (e, u) -> error.set(e));
        assertEquals(900, error.getAndSet(null).category);
        sdk.verifyUser(user, (e, u) -> error.set(e));
        assertEquals(900, error.getAndSet(null).category);
        // The fields are broken one after another and never restored, so each later call has
        // several invalid fields; only the category is checked.
        user.password = null;
        sdk.authenticateUser(user, (e, u) -> error.set(e));
        assertEquals(900, error.getAndSet(null).category);
        user.phone = null;
        sdk.resetUser(user, (e, u) -> error.set(e));
        assertEquals(900, error.getAndSet(null).category);
        user.bluetooth = 2;
        sdk.updateUser(user, (e, u) -> error.set(e));
        assertEquals(900, error.getAndSet(null).category);
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void getCredentialsNeedsASignedInUser() throws Exception {
        // No sign-in, so the request carries no session the server knows.
        AtomicReference<HashMap<String, List<VPCredential>>> credentials = new AtomicReference<>();
        sdk.getCredentials((e, c) -> {
            credentials.set(c);
            error.set(e);
        });
        assertEquals(6, await().code);
        // Even on failure the callback gets an empty map, not null.
        assertTrue(credentials.get().isEmpty());
    }

    @Test
    public void anUnreachableServerGivesWebDataError17() throws Exception {
        // With the server stopped, the connection fails instead of getting a JSON reply.
        server.stop();
        sdk.verifyConnection(error::set);
        VPError result = await();
        assertEquals(17, result.code);
        assertEquals(900, result.category);
    }
}
