/*
 * Stand-in for the UsbSerial library's UsbSerialInterface (com.felhr.usbserial), which no
 * registry here serves: only the members that the app calls. The constants are CDC line coding
 * values.
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {
    int PARITY_NONE = 0;
    int STOP_BITS_1 = 0;

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
