// The README's example: one short run of the SDK as an app would use it, with Robolectric as its
// Android host and the server and reader stand-ins from stubs/. It prints each callback's VPError
// and its data. Run it with: mvn -B test -Dtest=GalreVexExample
import com.galrevex.sdk.GalreVexSDK;
import com.galrevex.sdk.IUnlockReaderCallback;
import com.galrevex.sdk.VPCredential;
import com.galrevex.sdk.VPError;
import com.galrevex.sdk.VPUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import norvifen.GalrevexApi_RequestAccessCallback;
import stubs.GalreVexReader;
import stubs.GalreVexServer;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class GalreVexExample {
    /**
     * Holds the error from the latest callback that went through show; await treats a non-null
     * value as the sign that an answer arrived.
     */
    private VPError answer;

    private void show(String step, VPError error, Object data) {
        System.out.println(step + ": " + error + (data == null ? "" : " " + data));
        // Set after printing, so await only returns once the step's output is on the console.
        answer = error;
    }

    private void await(String step) throws InterruptedException {
        // Waits with Phone.runUntil for up to 20 of its time units and fails the run if no
        // callback reached show by then.
        if (!Phone.runUntil(() -> answer != null, 20)) {
            throw new AssertionError(step + " got no answer");
        }
        // Cleared so that the next await waits for a fresh answer instead of seeing this one.
        answer = null;
    }

    @Test
    public void run() throws Exception {
        GalreVexServer server = new GalreVexServer(0);
        Phone.bluetoothOn();
        new GalreVexReader("100001").powerOn();
        GalreVexSDK sdk = new GalreVexSDK(RuntimeEnvironment.getApplication(), server.url());
        VPUser user = new VPUser("Ada", "Lovelace", "GB", "+447700900001", "secret1", 1, null);

        // Runs first because a successful verifyConnection stores the challenge that
        // authenticateUser hashes with the password, and the server time that unlockReader later
        // counts from.
        sdk.verifyConnection(e -> show("verifyConnection", e, "server time " + GalreVexSDK.getmServerTime()));
        await("verifyConnection");
        sdk.addUser(user, (e, u) -> show("addUser", e, u));
        await("addUser");
        user.sms = server.texts.get(user.phone);
        sdk.verifyUser(user, (e, u) -> show("verifyUser", e, u));
        await("verifyUser");
        sdk.authenticateUser(user, (e, u) -> show("authenticateUser", e, u));
        await("authenticateUser");
        // a Xamarin app hands in its wrapper; this one also prints what reaches it
        sdk.requestAccess("100001", new GalrevexApi_RequestAccessCallback() {
            @Override
            public void onRequestAccess(VPError e) {
                // Calling super first keeps the wrapper's own handling before this override prints
                // the result.
                super.onRequestAccess(e);
                show("requestAccess", e, null);
            }
        });
        await("requestAccess");
        List<VPCredential> credentials = new ArrayList<>();
        sdk.getCredentials((e, c) -> {
            // Flattens the per-serial groups into one list so that the unlock below can take the
            // first credential.
            c.values().forEach(credentials::addAll);
            show("getCredentials", e, c);
        });
        await("getCredentials");

        sdk.detectReaders(true, (e, readers) -> {
            // Callbacks that bring no readers are not passed to show, so this await only ends once
            // a reader has been seen.
            if (!readers.isEmpty()) {
                show("detectReaders", e, readers);
            }
        });
        await("detectReaders");
        sdk.detectReaders(false, (e, readers) -> show("detectReaders stopped", e, readers));
        await("detectReaders stopped");

        sdk.unlockReader(credentials.get(0), new IUnlockReaderCallback() {
            @Override
            public void onUnlockReader(VPError e, VPCredential credential) {
                // Only prints; show is called from onUnlockReaderFinished, so the await below
                // waits for the end of the whole exchange.
                System.out.println("unlockReader: " + e + " " + credential.serial_number);
            }

            @Override
            public void onUnlockReaderFinished(VPError e) {
                show("unlockReaderFinished", e, null);
            }
        });
        await("unlockReader");
        // The audit and device log posts come after the unlock callbacks, so this waits up to 5
        // for the server to hold both before counting them.
        Phone.runUntil(() -> server.received.containsKey("audit") && server.received.containsKey("device_log"), 5);
        System.out.println("server holds: " + server.received.get("audit").size() + " audit, "
                + server.received.get("device_log").size() + " device log(s)");
        server.stop();
    }
}
