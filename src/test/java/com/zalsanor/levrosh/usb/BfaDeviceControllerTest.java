/*
 * Checks that BfaDeviceController.processDataStream cuts a byte stream into 40-byte packets,
 * whatever chunks it arrives in and whatever noise comes before them. Each decoded packet goes to
 * onDataReceived as a Bundle, which the listener appends to received in arrival order. The other
 * listener callbacks are left empty, since only decoding is under test.
 */
package com.zalsanor.levrosh.usb;

import static com.zalsanor.levrosh.TestSupport.bfaPacket;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BfaDeviceControllerTest {
    private final List<Bundle> received = new ArrayList<>();

    private final BfaDeviceController controller = new BfaDeviceController(RuntimeEnvironment.getApplication(),
            new BfaDeviceController.ConnectionListener() {
                @Override
                public void onAttached() {
                }

                @Override
                public void onDetached() {
                }

                @Override
                public void onPermissionDenied() {
                }

                @Override
                public void onConnected() {
                }

                @Override
                public void onDataReceived(Bundle bfaData) {
                    received.add(bfaData);
                }
            });

    @Test
    public void streamIsCutIntoPacketsAfterNoiseAndAcrossChunks() {
        // bfaPacket builds a 40-byte packet from seven values, which come back under DATA_BVP
        // through DATA_PRESSURE in that order.
        byte[] first = bfaPacket(65535, 2, 3, 4, 5, 6, 7);
        byte[] second = bfaPacket(0x1234, 20, 30, 40, 50, 60, 70);
        byte[] stream = new byte[120];
        // The filler is 'B', the first letter of the "BF" that starts each packet, so the parser
        // must not lock onto a lone 'B'.
        Arrays.fill(stream, (byte) 'B');
        System.arraycopy(first, 0, stream, 5, 40);
        // Packet one sits at 5..44 and packet two at 45..84. The first 40-byte chunk holds only 35
        // bytes of packet one, so nothing is delivered yet; the later chunks complete both.
        System.arraycopy(second, 0, stream, 45, 40);

        controller.processDataStream(Arrays.copyOfRange(stream, 0, 40));
        assertEquals(0, received.size());
        controller.processDataStream(Arrays.copyOfRange(stream, 40, 80));
        controller.processDataStream(Arrays.copyOfRange(stream, 80, 120));

        assertEquals(2, received.size());
        Bundle one = received.get(0);
        assertEquals(65535, one.getInt(BfaDeviceController.DATA_BVP));
        assertEquals(2, one.getInt(BfaDeviceController.DATA_GSR));
        assertEquals(3, one.getInt(BfaDeviceController.DATA_TEMP));
        assertEquals(4, one.getInt(BfaDeviceController.DATA_RESP));
        assertEquals(5, one.getInt(BfaDeviceController.DATA_RESP2));
        assertEquals(6, one.getInt(BfaDeviceController.DATA_BPHEG));
        assertEquals(7, one.getInt(BfaDeviceController.DATA_PRESSURE));
        assertEquals(0x1234, received.get(1).getInt(BfaDeviceController.DATA_BVP));
        assertEquals(70, received.get(1).getInt(BfaDeviceController.DATA_PRESSURE));
    }

    @Test
    public void noPacketIsLostToASignatureCutAtAChunkEndOrToAChunkOfSeveralPackets() {
        // 38 noise bytes followed by three packets back to back, 158 bytes in all. A 40-byte first
        // chunk therefore ends with the first two bytes of packet one.
        byte[] stream = new byte[38 + 3 * 40];
        Arrays.fill(stream, (byte) 'x');
        for (int i = 0; i < 3; i++) {
            System.arraycopy(bfaPacket(i + 1, 0, 0, 0, 0, 0, 0), 0, stream, 38 + 40 * i, 40);
        }

        // the first chunk ends with "BF", the second holds the rest of three packets
        controller.processDataStream(Arrays.copyOfRange(stream, 0, 40));
        // This chunk holds 118 bytes: the last 38 of packet one plus packets two and three whole,
        // so one call must yield three Bundles.
        controller.processDataStream(Arrays.copyOfRange(stream, 40, stream.length));

        assertEquals(3, received.size());
        for (int i = 0; i < 3; i++) {
            // BVP values 1, 2, 3 show the packets arrive in stream order.
            assertEquals(i + 1, received.get(i).getInt(BfaDeviceController.DATA_BVP));
        }
    }
}
