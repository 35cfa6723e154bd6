package com.example.bluprint;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {

    private String TAG = "mainactivty";
    BluetoothAdapter btAdapter;
    BluetoothSocket btSocket;
    BluetoothDevice btDevice;
    OutputStream outStream;
    InputStream inpStream;

    Thread thread;
    byte[] readBuffer;
    int readBufferPosition;
    volatile boolean stopWorker;
    String versione = "(ver 2.1) ";
    String sTextView = "";
    String sNotify = "";

    TextView lblPrinterName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        lblPrinterName = findViewById(R.id.msg);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Runs only for ACTION_SEND with a MIME type. The text comes from the "testo" extra, not
        // from EXTRA_TEXT.
        if (Intent.ACTION_SEND.equals(action) && type != null) {

            String testo = intent.getStringExtra("testo");
            FindBtDevice();


            // Connects, waits and prints on a worker thread, so that the UI thread is not held up.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // Order matters: connect and start the listener, send, then disconnectBT
                        // stops the listener and closes the socket.
                        openBtPrinter();
                        printData(testo);
                        disconnectBT();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();

        }


    }


    // Finds the paired printer named zq320
    void FindBtDevice() {

        try {
            btAdapter = BluetoothAdapter.getDefaultAdapter();
            boolean btok = false;
            if (btAdapter == null) {
                sNotify = sNotify + "\nzq320 non trovata";
                sendNotification(sNotify);
                return;
            }
            if (!btAdapter.isEnabled()) {
                Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The enable request is asynchronous, so the bonded-device query below runs
                // without waiting for the user's answer.
                startActivityForResult(enableBT, 0);
            }

            // Controllare se ci sono stampanti collegate via bluetooth
            Set<BluetoothDevice> pairedDevice = btAdapter.getBondedDevices();

            if (pairedDevice.size() > 0) {

                for (BluetoothDevice pairedDev : pairedDevice) {

                    String nome = pairedDev.getName();
                    //Se stampante trovata, uscire dal ciclo.
                    if ("zq320".equals(nome)) {
                        btDevice = pairedDev;
                        btok = true;
                        sTextView = sTextView + "\n" + versione + "trovata: " + nome;
                        lblPrinterName.setText(sTextView);
                        break;
                    }
                }
            }


            if (!btok) {
                sNotify = sNotify + "\nzq320 non trovata";
                sendNotification(sNotify);
            }
        } catch (Exception ex) {
            String msg = ex.getMessage();
            sNotify = sNotify + "\n" + msg;
            sendNotification(sNotify);
        }

    }

    // Open a connection to bluetooth printer
    void openBtPrinter() throws IOException {
        try {
            // Standard SerialPortService ID
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            // btDevice is set only when FindBtDevice matched a paired device, and any exception
            // here is reported through the catch below.
            btSocket = btDevice.createRfcommSocketToServiceRecord(uuid);
            btSocket.connect();
            outStream = btSocket.getOutputStream();
            inpStream = btSocket.getInputStream();
            beginListenData();
            sTextView = sTextView + "\nStampante collegata";
            showText();
        } catch (Exception ex) {
            String msg = ex.getMessage();
            sNotify = sNotify + "\n" + msg;
            sendNotification(sNotify);
            ex.printStackTrace();
        }
    }

    // After successful connection firing the method to start listening incoming data
    void beginListenData() {
        try {
            final Handler handler = new Handler(Looper.getMainLooper());

            // Byte 10 is the line feed; each one completes a line of printer status.
            final byte delimiter = 10;

            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];

            //Thread di recezione stato stampante dal sistema.
            thread = new Thread(new Runnable() {
                public void run() {
                    // Exits when stopWorker is set by disconnectBT or by an error below, or on
                    // interrupt. The volatile flag lets the write from the other thread reach this
                    // loop.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            int byteAvailable = inpStream.available();
                            if (byteAvailable > 0) {
                                byte[] packetByte = new byte[byteAvailable];
                                // Asks only for what available() reported, so the loop does not
                                // wait for more bytes.
                                inpStream.read(packetByte);

                                for (int i = 0; i < byteAvailable; i++) {
                                    byte b = packetByte[i];
                                    if (b == delimiter) {
                                        // Holds only the bytes gathered since the previous line
                                        // feed, without the delimiter, so two line feeds in a row
                                        // yield an empty string.
                                        byte[] encodedByte = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedByte, 0,
                                                encodedByte.length);
                                        // Status lines are decoded as US-ASCII.
                                        final String data = new String(encodedByte, "US-ASCII");
                                        // Resetting here makes the next line start at the front of
                                        // readBuffer.
                                        readBufferPosition = 0;

                                        handler.post(new Runnable() {
                                            public void run() {
                                            }
                                        });
                                    } else {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            String msg = ex.getMessage();
                            sNotify = sNotify + "\n" + msg;
                            sendNotification(sNotify);
                            stopWorker = true;
                        }
                    }
                }
            });

            thread.start();

        } catch (Exception e) {
            String msg = e.getMessage();
            sNotify = sNotify + "\n" + msg;
            sendNotification(sNotify);
            e.printStackTrace();
        }
    }

    void printData(String data) throws IOException {
        try {
            if (data == null || data.isEmpty())
            {
                // Fallback label for null or empty input. ^XA opens and ^XZ closes the label, and
                // the text between them prints only if both are present.
                data = "^XA";
                data = data + "^CF0,40^POI";
                data = data + "^FO30,10^FH^FDNessun testo ricevuto^FS";
                data = data + "^XZ";
            }
            // Thread.sleep is static, so this pauses the calling thread for 3000 ms, not the
            // listener thread stored in thread.
            Thread.sleep(3000);
            // getBytes uses the platform default charset.
            outStream.write(data.getBytes());
            sTextView = sTextView + "\nStampa avviata";
            showText();

        } catch (Exception ex) {
            String msgerr = ex.getMessage();
            sTextView = sTextView + "\n" + msgerr;
            showText();
            sNotify = sNotify + "\n" + msgerr;
            sendNotification(sNotify);
            ex.printStackTrace();
        }

    }

    // Disconnect Printer
    void disconnectBT() throws IOException {
        try {
            stopWorker = true;
            outStream.close();
            inpStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Closed even when a stream is null after a failed connect or its close throws
            if (btSocket != null) btSocket.close();
        }


    }

    // Views change only on the UI thread, and the print steps run on a worker thread
    void showText() {
        runOnUiThread(new Runnable() {
            public void run() {
                lblPrinterName.setText(sTextView);
            }
        });
    }

    private void sendNotification(String notifica) {

        // Must match the channel id created in createNotificationChannel, or the notification has
        // no channel on API 26+.
        String NOTIFICATION_CHANNEL_ID = "zebra";

        // Runs on every notification. Registering an existing channel id again does not reset the
        // importance the system already holds.
        createNotificationChannel();

        // A fixed id makes each notification replace the previous one, which is why sNotify keeps
        // appending and shows every message so far.
        int notificationId = 101;
        //create the compat builder and set parameters
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle("zebraprint")
                .setSmallIcon(R.drawable.notification_icon)
                .setContentText(versione + notifica);
        //create a notification from compat builder
        Notification notification = mBuilder.build();

        //create the notification manager
        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);

        // Notificare:
        try {
            mNotificationManager.notify(notificationId, notification);
        } catch (Exception ex) {
            String msgerr = ex.getMessage();
        }

    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "zebraprint";
            String description = "print on zebra";
            int importance =  NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("zebra", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


}
