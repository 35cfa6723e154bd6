/*
 * Runs MainActivity once under Robolectric and prints what happened, with a simulated Bluetooth
 * adapter and, unless the printer name is empty, one bonded device whose socket output is drained
 * by a background reader thread. System properties choose the start intent, the device name and
 * whether the adapter is enabled. After startup it joins the non-daemon threads that appeared
 * during launch and idles the main looper, then reports the status text, notifications, started
 * activities and received bytes.
 */
package com.example.bluprint;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.UUID;

/**
 * The start command (README): mvn -q test -Dtest=Launch [-Dtesto=LABEL] [-Dprinter=NAME] [-Dbluetooth=off].
 * Plays the phone, with Robolectric as Android and its Bluetooth shadows as the phone's Bluetooth and
 * the printer, starts MainActivity as Android would and prints what came of it. Asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Any value except exactly "off", including no property at all, leaves the adapter
        // enabled.
        shadowOf(adapter).setEnabled(!"off".equals(System.getProperty("bluetooth")));
        // An explicitly empty -Dprinter= skips the whole pairing block, so no device is bonded and
        // the reader is never started.
        String printer = System.getProperty("printer", "zq320");
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        Thread reader = null;
        if (!printer.isEmpty()) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
            shadowOf(device).setName(printer);
            shadowOf(adapter).setBondedDevices(Set.of(device));
            // The shadows hand every device one socket; the printer reads what the app sends while it sends it
            InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
            reader = new Thread(() -> {
                try {
                    // read blocks until bytes arrive, so this loop ends only when the sink returns
                    // -1 or throws; each byte is appended as it comes.
                    for (int b; (b = sink.read()) >= 0; ) received.write(b);
                } catch (IOException ignored) {
                }
            });
            // The sink may never reach end of stream, and a daemon thread cannot keep the JVM
            // alive; being a daemon also keeps it out of the join loop below.
            reader.setDaemon(true);
            reader.start();
        }
        String testo = System.getProperty("testo");
        // Without testo the launcher intent is used; any value, even an empty one, yields a text
        // share carrying it.
        Intent intent = testo == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra("testo", testo);
        // Taken just before building the activity, so any thread missing from this set was started
        // during launch.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The app prints on its own thread: wait for it, then run what it handed to the UI thread
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!thread.isDaemon() && !before.contains(thread)) thread.join();
        }
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("screen: [" + ((TextView) activity.findViewById(R.id.msg)).getText() + "]");
        for (Notification n : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: " + n.extras.get(Notification.EXTRA_TITLE) + ": " + n.extras.get(Notification.EXTRA_TEXT));
        }
        // Each call removes one recorded intent, so the loop drains them all in start order.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("activity started: " + started.getAction());
        }
        // The wait is capped at one second because the reader may still be blocked on read;
        // whatever arrived by then is reported.
        if (reader != null) reader.join(1000);
        // toString decodes the bytes with the platform default charset.
        System.out.println(received.size() == 0 ? "printer: nothing received"
                : "printer received " + received.size() + " bytes: " + received);
    }
}
