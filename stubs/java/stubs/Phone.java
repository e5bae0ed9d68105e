// Stand-in for the phone that hosts the SDK, under Robolectric: the host's part that an app and
// its device would do, with no SDK logic. It switches Bluetooth on and runs the main looper in
// step with the wall clock, so that server replies, Bluetooth callbacks and the SDK's timers run.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public class Phone {

    public static void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Runs the main looper until done holds or the seconds have passed; says whether it holds.
     */
    public static boolean runUntil(BooleanSupplier done, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }
}
