/*
 * Replays a bundled asset file, packet by packet, into the inherited processDataStream, so the app
 * runs without a live device. openDevice starts a background AsyncTask that reads and paces the
 * packets, then tells the listener at once that it is connected, without waiting for data. close
 * cancels that task before the parent's close runs.
 */
package com.zalsanor.levrosh.usb.simulation;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zalsanor.levrosh.usb.BfaDeviceController;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class SimulatedDeviceController extends BfaDeviceController {

    private static final String TAG = SimulatedDeviceController.class.getName();

    private Context context;
    /**
     * Kept so close can cancel the replay; null until openDevice runs.
     */
    private AsyncTask<Void, byte[], Void> replayTask;

    public SimulatedDeviceController(Context context, BfaDeviceController.ConnectionListener listener) {
        super(context, listener);
        this.context = context;
    }

    @Override
    public void openDevice() {
        // Replays recorded 40-byte packets from the assets file, one every 16 ms
        replayTask = new AsyncTask<Void, byte[], Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                InputStream is = null;
                try {
                    is = context.getAssets().open("data.bin");
                    byte[] packetBuffer = new byte[PACKET_SIZE_IN_BYTES];
                    int count;
                    // Ends when read returns -1 at end of file; a short last read gives a packet
                    // copy of only count bytes.
                    while ((count = is.read(packetBuffer, 0, PACKET_SIZE_IN_BYTES)) > 0) {
                        Log.d("DATA", new String(packetBuffer));
                        // cancel(true) interrupts this sleep, and the InterruptedException that
                        // follows ends the loop without logging.
                        Thread.sleep(16);
                        // onProgressUpdate runs on the main thread, so processDataStream sees
                        // packets there, in order; each gets its own copy of the bytes read.
                        publishProgress(Arrays.copyOf(packetBuffer, count));
                    }
                } catch (IOException exception) {
                    Log.d(TAG, "Error reading file from assets", exception);
                } catch (InterruptedException exception) {
                } finally {
                    // The stream is closed on every exit path, including cancellation; errors from
                    // close are ignored.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException exception) {
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(byte[]... values) {
                // publishProgress gets one array per call, so only the first element is used.
                byte[] bytes = values[0];
                processDataStream(bytes);
            }
        }.execute();

        // Runs right after execute, before any packet has been read.
        connectionListener.onConnected();
    }

    @Override
    public void close() {
        if (replayTask != null) {
            // Passing true interrupts the worker thread, so a pending sleep stops the replay at
            // once.
            replayTask.cancel(true);
        }
        super.close();
    }
}
