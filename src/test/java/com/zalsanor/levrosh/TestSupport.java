package com.zalsanor.levrosh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.zalsanor.levrosh.core.G;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import standin.BackendServer;

/** What the tests share: the backend stand-in, the phone's part that Robolectric leaves empty, and waiting. */
public final class TestSupport {
    /** The bulk-in endpoint's packet size: one BFA packet a transfer. */
    public static final int USB_PACKET_SIZE = 40;

    /** Starts the backend stand-in and points the app at it, with a last known location and a battery level. */
    public static BackendServer startBackend() throws Exception {
        BackendServer server = BackendServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Written under rest_api, in the preferences named after the app, before any screen is
        // built.
        app.getSharedPreferences(app.getString(R.string.app_name), 0).edit()
                .putString("rest_api", server.apiUrl()).commit();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(47.37);
        location.setLongitude(8.54);
        // Given as the last known GPS fix, so a read of it finds one.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // Sticky, so registerReceiver(null, ...) in Utilities.GetBatteryLevel reads it: 80 of 100
        // gives 80.0.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Each test starts from the device path and a zero location, whatever an earlier test set.
        G.simulating = false;
        G.g_fLat = 0;
        G.g_fLng = 0;
        return server;
    }

    /**
     * Runs the main looper, 10 ms of its clock a turn, until the condition holds, while background
     * work goes on in its own threads.
     */
    public static void until(Condition condition) throws Exception {
        // idleFor only moves the paused looper clock. The sleep gives background threads real
        // time. After about 2000 turns, 20 s of clock, it fails.
        for (int i = 0; !condition.holds(); i++) {
            if (i > 2000) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Attaches a serial device, with a CDC data interface and a bulk-in endpoint, to Robolectric's USB manager. */
    public static UsbDevice attachUsbDevice(boolean hasPermission) {
        return attachUsbDevice(hasPermission, UsbConstants.USB_CLASS_CDC_DATA, UsbConstants.USB_ENDPOINT_XFER_BULK);
    }

    /** Attaches a device with one interface of the class and an in endpoint of the type. */
    public static UsbDevice attachUsbDevice(boolean hasPermission, int interfaceClass, int endpointType) {
        // Interface 0 with one endpoint. In 0x81 the high bit marks the direction device-to-host,
        // and 1 is the endpoint number.
        UsbInterface usbInterface = new UsbInterface(0, 0, "serial", interfaceClass, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, endpointType, USB_PACKET_SIZE, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2341, 1, 2, 0, 0, "maker", "BFA", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        Application app = RuntimeEnvironment.getApplication();
        // With hasPermission false a test must play the grant broadcast itself.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, hasPermission);
        return device;
    }

    /** A 40-byte BFA packet with each value 16-bit little-endian at BfaDeviceController's offsets. */
    public static byte[] bfaPacket(int bvp, int gsr, int temp, int resp, int resp2, int bpheg, int pressure) {
        // Bytes outside the "BFA" header and the seven values stay 0. Example: bvp 1500 (0x05DC)
        // puts 0xDC at 8 and 0x05 at 9; bits above 16 are dropped.
        byte[] packet = new byte[40];
        packet[0] = 'B';
        packet[1] = 'F';
        packet[2] = 'A';
        int[] offsets = {8, 12, 16, 20, 25, 30, 32};
        int[] values = {bvp, gsr, temp, resp, resp2, bpheg, pressure};
        for (int i = 0; i < offsets.length; i++) {
            packet[offsets[i]] = (byte) values[i];
            packet[offsets[i] + 1] = (byte) (values[i] >> 8);
        }
        return packet;
    }

    /** A field of the owner's class or of a class above it. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        // Walks up the class chain, so the nearest declaring class wins. The top class's
        // NoSuchFieldException is rethrown when none declares the name.
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }
}
