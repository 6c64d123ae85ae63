/*
 * Stand-in for the UsbSerial library's UsbSerialDevice (com.felhr.usbserial), which no registry
 * here serves: a CDC serial device over Android's USB API, with only the members that the app
 * calls. open() claims the interface that has the bulk endpoints, the line settings go out as
 * SET_LINE_CODING control transfers, and read() reads the bulk-in endpoint on its own thread.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class UsbSerialDevice implements UsbSerialInterface {
    private static final int SET_LINE_CODING = 0x20;
    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;

    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private UsbInterface dataInterface;
    private UsbEndpoint inEndpoint;
    private UsbRequest request;
    private volatile boolean reading;

    // baud rate (32-bit little-endian), stop bits, parity, data bits
    private final byte[] lineCoding = {0x00, (byte) 0xC2, 0x01, 0x00, 0, 0, 8};

    private UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /** Null when the device is not a serial device. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        return isSupported(device) ? new UsbSerialDevice(device, connection) : null;
    }

    /** A serial device here is one with a CDC data interface. */
    public static boolean isSupported(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                return true;
            }
        }
        return false;
    }

    /**
     * Claims the first interface with a bulk-in endpoint; false when the device has none.
     */
    public boolean open() {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    dataInterface = usbInterface;
                    inEndpoint = endpoint;
                    return connection.claimInterface(usbInterface, true);
                }
            }
        }
        return false;
    }

    public void setBaudRate(int baudRate) {
        for (int i = 0; i < 4; i++) {
            lineCoding[i] = (byte) (baudRate >> (8 * i));
        }
        sendLineCoding();
    }

    public void setStopBits(int stopBits) {
        lineCoding[4] = (byte) stopBits;
        sendLineCoding();
    }

    public void setParity(int parity) {
        lineCoding[5] = (byte) parity;
        sendLineCoding();
    }

    private void sendLineCoding() {
        connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0,
                dataInterface.getId(), lineCoding, lineCoding.length, 0);
    }

    /**
     * Hands each chunk read from the bulk-in endpoint to the callback, on a thread of its own,
     * until close().
     */
    public void read(final UsbReadCallback callback) {
        request = new UsbRequest();
        request.initialize(connection, inEndpoint);
        reading = true;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                ByteBuffer buffer = ByteBuffer.allocate(inEndpoint.getMaxPacketSize());
                while (reading) {
                    buffer.clear();
                    if (!request.queue(buffer) || connection.requestWait() != request) {
                        break;
                    }
                    if (reading && buffer.position() > 0) {
                        callback.onReceivedData(Arrays.copyOf(buffer.array(), buffer.position()));
                    }
                }
            }
        }, "UsbSerialDevice-read");
        reader.setDaemon(true);
        reader.start();
    }

    public void close() {
        reading = false;
        if (request != null) {
            request.close();
        }
        connection.releaseInterface(dataInterface);
    }
}
