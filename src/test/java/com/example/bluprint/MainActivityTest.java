/*
 * Robolectric tests of MainActivity's behaviour for a launcher start and for shared text. pair
 * bonds one named device, enables the adapter and keeps the socket the shadows hand out. start
 * runs the activity lifecycle and returns at once, while await joins the app's new threads and
 * runs its posted UI work. printed reads whatever has reached that socket so far. Each test
 * combines these to check the status text, the printed bytes, the posted notifications or the
 * activity requested.
 */
package com.example.bluprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Sent as the shared text and expected back byte for byte on the socket.
     */
    private static final String LABEL = "^XA^FO20,20^A0N,30,30^FDRiga 1^FS^XZ";
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothSocket socket;
    // The threads that run before the test, so that await knows the app's own
    private final Set<Thread> before = Thread.getAllStackTraces().keySet();

    // Bluetooth on, with one paired device of the given name
    private void pair(String name) throws IOException {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Set.of(device));
        // Enabled last, so a test can still switch the adapter off afterwards and keep the bond.
        shadowOf(adapter).setEnabled(true);
        // The shadows hand every device the same socket, so this is the one the app writes to
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    private MainActivity start(Intent intent) {
        // setup drives the lifecycle through resume and returns without waiting for any worker
        // thread the activity starts.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static Intent send(String testo) {
        // Same share intent that Launch builds when testo is given.
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra("testo", testo);
    }

    // Waits for the threads that the app started (Robolectric's own are daemons), then runs what
    // they handed to the UI thread
    private MainActivity await(MainActivity activity) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // join has no timeout, so an app thread that never ends hangs the test.
            if (!thread.isDaemon() && !before.contains(thread)) thread.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private MainActivity share(String testo) throws InterruptedException {
        return await(start(send(testo)));
    }

    private String printed() throws IOException {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // available counts only bytes already written, so this never blocks; reading consumes
        // them, so a second call returns only later output.
        return new String(sink.readNBytes(sink.available()));
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.msg)).getText().toString();
    }

    private List<Notification> notifications(MainActivity activity) {
        return shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void launcherShowsEmptyStatusAndPrintsNothing() throws IOException {
        pair("zq320");
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("bluprint", activity.getSupportActionBar().getTitle());
        // A launcher start shows an empty status.
        assertEquals("", status(activity));
        assertEquals("", printed());
        assertTrue(notifications(activity).isEmpty());
    }

    @Test
    public void sharedLabelIsPrintedOnZq320() throws Exception {
        pair("zq320");
        MainActivity activity = start(send(LABEL));
        // onCreate is back before the label goes out: the print waits on a worker thread
        assertEquals("", printed());
        await(activity);
        assertEquals(LABEL, printed());
        assertEquals("\n(ver 2.1) trovata: zq320\nStampante collegata\nStampa avviata", status(activity));
        assertThrows(IOException.class, socket::connect);
    }

    @Test
    public void emptyTestoPrintsFallbackLabel() throws Exception {
        pair("zq320");
        share("");
        // Empty shared text still prints, using a fixed label instead.
        assertEquals("^XA^CF0,40^POI^FO30,10^FH^FDNessun testo ricevuto^FS^XZ", printed());
    }

    @Test
    public void missingZq320IsNotified() throws Exception {
        pair("other");
        // get(0) throws if nothing was posted, so a missing notification fails the test too.
        Notification notification = notifications(share(LABEL)).get(0);
        assertEquals("zebra", notification.getChannelId());
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .contains("zq320 non trovata"));
        // Nothing reaches the socket when no bonded device has the expected name.
        assertEquals("", printed());
    }

    @Test
    public void bluetoothOffAsksToEnableIt() throws Exception {
        pair("zq320");
        // The device stays bonded, so only the adapter state differs from the printing case.
        shadowOf(adapter).setEnabled(false);
        // Reads an activity started for a result; if none was requested this returns null and the
        // next line fails.
        Intent asked = shadowOf(share(LABEL)).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());
    }
}
