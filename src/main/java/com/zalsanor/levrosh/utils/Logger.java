/*
 * Debug-log helpers that format protocol messages, raw byte buffers and USB devices through
 * Timber.
 */
package com.zalsanor.levrosh.utils;

import android.hardware.usb.UsbDevice;

import com.zalsanor.levrosh.model.ProtocolMessage;

import timber.log.Timber;

public class Logger {
    public static void logMessage(ProtocolMessage message) {
        Timber.d("Message %s: %s", message.messageType.name(), rawDataToString(message.buffer));
    }

    public static void logRawData(byte[] buffer) {
        Timber.d("Data: %s", rawDataToString(buffer));
    }

    /**
     * Writes each byte as a signed decimal followed by a space, so {1, -1} gives "1 -1 " with a
     * trailing space; an empty buffer gives "".
     */
    public static String rawDataToString(byte[] buffer) {
        StringBuilder sb = new StringBuilder();
        for (byte b : buffer) {
            sb.append(Byte.toString(b)).append(' ');
        }
        return sb.toString();
    }

    public static void logDevice(UsbDevice usbDevice) {
        Timber.d("Device %s", usbDevice.toString());
    }
}
