package com.zalsanor.levrosh.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.zalsanor.levrosh.utils.Logger;

import java.util.Arrays;
import java.util.Calendar;

import timber.log.Timber;

/**
 * Finds the attached device, asks for USB permission, reads the serial stream and cuts it into
 * fixed 40-byte packets that start with "BFA".
 */
public class BfaDeviceController {
    public static final int PACKET_SIZE_IN_BYTES = 40;

    private static final String ACTION_USB_PERMISSION = "com.zalsanor.levrosh.USB_PERMISSION";

    public static final String DATA_BVP = "bfa_data_bvp";
    public static final String DATA_GSR = "bfa_data_gsr";
    public static final String DATA_TEMP = "bfa_data_temp";
    public static final String DATA_RESP = "bfa_data_resp";
    public static final String DATA_RESP2 = "bfa_data_resp2"; // second respiration data
    public static final String DATA_PRESSURE = "bfa_data_pressure";
    public static final String DATA_BPHEG = "bfa_data_bpheg";
    public static final String DATA_TIME = "bfa_data_time";

    /**
     * Offsets inside a 40-byte packet counted from the "B" of the signature; each value is 16-bit
     * little-endian.
     */
    private static final int BVP_HIGH_BYTE_IDX = 9;
    private static final int BVP_LOW_BYTE_IDX = 8;
    private static final int GSR_HIGH_BYTE_IDX = 13;
    private static final int GSR_LOW_BYTE_IDX = 12;
    private static final int TEMP_HIGH_BYTE_IDX = 17;
    private static final int TEMP_LOW_BYTE_IDX = 16;
    private static final int RESP_HIGH_BYTE_IDX = 21;
    private static final int RESP_LOW_BYTE_IDX = 20;
    private static final int RESP2_HIGH_BYTE_IDX = 26;
    private static final int RESP2_LOW_BYTE_IDX = 25;
    private static final int BPHEG_HIGH_BYTE_IDX = 31;
    private static final int BPHEG_LOW_BYTE_IDX = 30;
    private static final int PRESSURE_HIGH_BYTE_IDX = 33;
    private static final int PRESSURE_LOW_BYTE_IDX = 32;

    protected Context context;
    protected UsbManager usbManager;

    protected IntentFilter lifecycleIntentFilter;
    /**
     * Created at field init so register and unregister always act on the same receiver instance.
     */
    protected BroadcastReceiver lifecycleReceiver = new ExternalLifecycleReceiver();

    protected boolean permissionGranted = false;

    protected UsbDevice usbDevice;
    protected UsbDeviceConnection connection;
    protected UsbSerialDevice bfaDevice;

    protected final ConnectionListener connectionListener;

    private byte[] streamBuffer = new byte[1024];
    private int streamBufferPointer = 0;
    private boolean lifecycleReceiverRegistered = false;

    /**
     * Lets the signature search resume where the previous search stopped instead of rescanning the
     * buffer.
     */
    private int bfaEmptyPointer = -1;           // last head-entry position where there is no bfa signature (last write zone)
    private int bfaPacketStart = -1;       // last position where bfa signature was found

    public BfaDeviceController(@NonNull Context context, @NonNull ConnectionListener connectionListener) {
        this.context = context;
        this.connectionListener = connectionListener;

        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        lifecycleIntentFilter = new IntentFilter();
        lifecycleIntentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        lifecycleIntentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        lifecycleIntentFilter.addAction(ACTION_USB_PERMISSION);

        // Registered before the device lookup so attach, detach and permission broadcasts are not
        // missed.
        registerReceiver(context);

        usbDevice = findBfaDevice();
        if (usbDevice != null) {
            connectionListener.onAttached();
        }
    }

    public static boolean isBfaDeviceConnected(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            if (isBfaDevice(usbDevice)) {
                Logger.logDevice(usbDevice);
                return true;
            }
        }

        return false;
    }

    /**
     * Open, and then start to read the data from the BFA device.
     */
    public void openDevice() {
        // Make sure, that permissions are granted
        if (!permissionGranted) {
            // Without permission this only asks for it; the receiver calls openDevice() again once
            // it is granted.
            usbManager.requestPermission(
                    usbDevice,
                    PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0)
            );
        } else {
            // Read some data from device
            connection = usbManager.openDevice(usbDevice);
            bfaDevice = UsbSerialDevice.createUsbSerialDevice(usbDevice, connection);
            // A port that does not open is closed again and not reported as connected.
            if (bfaDevice == null || !bfaDevice.open()) {
                bfaDevice = null;
                connection.close();
                return;
            }
            // Serial line settings are 115200 baud, no parity, one stop bit.
            bfaDevice.setBaudRate(115200);
            bfaDevice.setParity(UsbSerialInterface.PARITY_NONE);
            bfaDevice.setStopBits(UsbSerialInterface.STOP_BITS_1);
            bfaDevice.read(new UsbSerialInterface.UsbReadCallback() {
                @Override
                public void onReceivedData(byte[] streamChunk) {
                    // Runs on the serial library's read thread, so listener callbacks arrive off
                    // the main thread.
                    processDataStream(streamChunk);
                }
            });

            connectionListener.onConnected();
        }
    }

    /**
     * Close the device and its connection.
     */
    public void close() {
        // connection is set together with bfaDevice in openDevice(), so checking bfaDevice is
        // enough.
        if (bfaDevice != null) {
            bfaDevice.close();
            connection.close();
        }
    }

    /**
     * Safe registration. Repeated registration will not cause error
     * @param context
     */
    public void registerReceiver(Context context) {
        if (!lifecycleReceiverRegistered) {
            lifecycleReceiverRegistered = true;
            context.registerReceiver(lifecycleReceiver, lifecycleIntentFilter);
        }
    }

    /**
     * Safe un-registration. Repeated un-registration will not cause error
     * @param context
     */
    public void unregisterReceiver(Context context) {
        if (lifecycleReceiverRegistered) {
            lifecycleReceiverRegistered = false;
            context.unregisterReceiver(lifecycleReceiver);
        }
    }

    /**
     * @return Receiver that controls the BFA device connection lifecycle
     */
    public BroadcastReceiver getUsbBroadcastReceiver() {
        return lifecycleReceiver;
    }

    protected void processDataStream(byte[] streamChunk) {
        Logger.logRawData(streamChunk);

        // On overflow all buffered bytes and any partial packet are dropped and parsing starts
        // over with this chunk; a chunk longer than 1024 bytes would still fail in the copy below.
        if (streamBufferPointer + streamChunk.length > streamBuffer.length) { // buffer is about to overflow
            Arrays.fill(streamBuffer, (byte) 0);                  // clear all
            streamBufferPointer = 0;                                // reset head-entry position
            bfaPacketStart = -1;
            bfaEmptyPointer = -1;
        }

        System.arraycopy(streamChunk, 0, streamBuffer, streamBufferPointer, streamChunk.length);
        streamBufferPointer += streamChunk.length;                  // set head-entry position after new data

        // Packets are parsed until no full one is left, so a chunk may hold several.
        int readCount;
        while ((readCount = readBfaData(streamBuffer, streamBufferPointer)) > 0) {
            // Move the unread rest to the front of the buffer and clear the freed tail
            int currentBufferSize = streamBufferPointer;

            // Example: 50 bytes buffered, packet at 5..44, readCount 45; bytes 45..49 move to
            // 0..4, pointer becomes 5 and bytes 5..49 are zeroed.
            System.arraycopy(streamBuffer, readCount, streamBuffer, 0, currentBufferSize - readCount);
            int oldStreamBufferPointer = streamBufferPointer;
            streamBufferPointer -= readCount;
            Arrays.fill(streamBuffer, streamBufferPointer, oldStreamBufferPointer, (byte) 0);
        }
    }

    /**
     * Read the bit structured data, as it programmed on the BFA
     * @param streamBuffer is input stream
     * @param streamPointer for last inserted (head-position)
     * @return 0 if no full packet is in the buffer, otherwise the position right after the read packet
     */
    private int readBfaData(byte[] streamBuffer, int streamPointer) {
        int result = 0;
        // Nothing is searched until at least one full packet length is buffered.
        if (streamPointer >= PACKET_SIZE_IN_BYTES) {

            if (bfaPacketStart < 0) {     // BFA-packet was not found in buffer
                bfaPacketStart = searchBfaPacketStart(streamBuffer, bfaEmptyPointer, streamPointer);
                if (bfaPacketStart < 0) {                       // BFA-packet was not found, update last position
                    // The next search starts at the last two bytes, which the loop did not check,
                    // so a signature split across this point is still found.
                    bfaEmptyPointer = streamPointer - 2;        // where data was not read
                    return 0;                                   // no BFA data found
                }
            }

            if (streamPointer - bfaPacketStart >= PACKET_SIZE_IN_BYTES) {
                byte[] bfaPacket = new byte[PACKET_SIZE_IN_BYTES];
                System.arraycopy(streamBuffer, bfaPacketStart, bfaPacket, 0, PACKET_SIZE_IN_BYTES);
                Timber.d("Packet: %s", Logger.rawDataToString(bfaPacket));

                // Example: low byte 0x34 and high byte 0x12 give 0x1234 = 4660; values range
                // 0..65535.
                int bvp = (bfaPacket[BVP_LOW_BYTE_IDX] & 0xFF) | ((bfaPacket[BVP_HIGH_BYTE_IDX] & 0xFF) << 8);
                int gsr = (bfaPacket[GSR_LOW_BYTE_IDX] & 0xFF) | ((bfaPacket[GSR_HIGH_BYTE_IDX] & 0xFF) << 8);
                int temp = (bfaPacket[TEMP_LOW_BYTE_IDX] & 0xFF) | ((bfaPacket[TEMP_HIGH_BYTE_IDX] & 0xFF) << 8);
                int resp = (bfaPacket[RESP_LOW_BYTE_IDX] & 0xFF) | ((bfaPacket[RESP_HIGH_BYTE_IDX] & 0xFF) << 8);
                int resp2 = (bfaPacket[RESP2_LOW_BYTE_IDX] & 0xFF) | ((bfaPacket[RESP2_HIGH_BYTE_IDX] & 0xFF) << 8);
                int bpheg = (bfaPacket[BPHEG_LOW_BYTE_IDX] & 0xFF) | ((bfaPacket[BPHEG_HIGH_BYTE_IDX] & 0xFF) << 8);
                int pressure = (bfaPacket[PRESSURE_LOW_BYTE_IDX] & 0xFF) | ((bfaPacket[PRESSURE_HIGH_BYTE_IDX] & 0xFF) << 8);

                // The timestamp is when the packet was parsed, not when the device sampled it.
                connectionListener.onDataReceived(packProcessedData(bvp, gsr, resp, resp2, bpheg, pressure, temp,
                        Calendar.getInstance().getTimeInMillis()));

                // Bytes up to here, including any noise before the signature, are consumed by the
                // caller.
                result = bfaPacketStart + PACKET_SIZE_IN_BYTES;
                bfaEmptyPointer = -1;
                bfaPacketStart = -1;
            }
        }

        return result;
    }

    protected Bundle packProcessedData(int bvp, int gsr, int resp, int resp2, int bpheg, int pressure, int temp, long time) {
        Bundle bfaData = new Bundle(8);
        bfaData.putInt(DATA_BVP, bvp);
        bfaData.putInt(DATA_GSR, gsr);
        bfaData.putInt(DATA_RESP, resp);
        bfaData.putInt(DATA_RESP2, resp2);
        bfaData.putInt(DATA_BPHEG, bpheg);
        bfaData.putInt(DATA_PRESSURE, pressure);
        bfaData.putInt(DATA_TEMP, temp);
        bfaData.putLong(DATA_TIME, time);

        return bfaData;
    }

    private UsbDevice findBfaDevice() {
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            if (BfaDeviceController.isBfaDevice(usbDevice)) {
                return usbDevice;
            }
        }

        return null;
    }

    /**
     * Returns offset (start position) of the first BFA signature in defined section
     * Returns the recent offset if it is positive, otherwise searches the BFA signature from emptyPointer
     * (or 0) to endPointer
     * @param array Byte array
     * @param emptyPointer start index (called from)
     * @param endPointer end index
     * @return Start of first found BFA signature or -1 if none found
     */
    private int searchBfaPacketStart(byte[] array, int emptyPointer, int endPointer) {
        // A packet start at index 0 is not treated as already found and gets searched again, which
        // returns 0 again.
        if (bfaPacketStart > 0) {
            return bfaPacketStart;
        }

        // Keeps i + 2 inside the written data; example: endPointer 40 checks start positions
        // 0..37.
        int lastSignatureIdx = endPointer - 2;
        int start = Math.max(0, emptyPointer);
        for (int i = start; i < lastSignatureIdx; i++) {
            if (array[i] == 'B' && array[i + 1] == 'F' && array[i + 2] == 'A') { //hardcoded magic keyword
                return i;
            }
        }

        return -1;
    }

    // Every attached USB serial device is treated as a BFA device
    private static boolean isBfaDevice(UsbDevice usbDevice) {
        return UsbSerialDevice.isSupported(usbDevice);
    }

    private class ExternalLifecycleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.d("Lifecycle intent received: %s", intent.toString());

            // Broadcasts without a device extra are ignored.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null) {

                String action = intent.getAction();
                // A null action would throw here.
                switch (action) {
                    case ACTION_USB_PERMISSION:
                        boolean permission =  intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                        if (permission) {
                            Timber.d("Permission granted for device %s", device);

                            // Permission was granted, open channel to device and get data
                            permissionGranted = true;
                            // Opens the device stored by the controller, not necessarily the one
                            // in this intent.
                            openDevice();
                        } else {
                            Timber.d("Permission denied for device %s", device);

                            connectionListener.onPermissionDenied();
                        }

                        break;
                    case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                        // A device plugged in after the controller was made is the one openDevice() opens.
                        if (usbDevice == null) {
                            usbDevice = findBfaDevice();
                        }
                        if (connectionListener != null) {
                            connectionListener.onAttached();
                        }
                        break;
                    case UsbManager.ACTION_USB_DEVICE_DETACHED:
                        if (connectionListener != null) {
                            connectionListener.onDetached();
                        }
                        break;
                    default:
                }
            }
        }
    }

    public interface ConnectionListener {
        void onAttached();
        void onDetached();
        void onPermissionDenied();
        void onConnected();
        /**
         * Bundle keys are the DATA_* constants; DATA_TIME holds epoch milliseconds.
         */
        void onDataReceived(Bundle bfaData);
    }
}
