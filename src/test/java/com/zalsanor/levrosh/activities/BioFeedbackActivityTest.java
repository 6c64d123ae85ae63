/*
 * Drives BioFeedbackActivity under Robolectric against the BackendServer started in setUp. Packets
 * written into the shadow USB connection are read by the activity's device controller, drawn on
 * its graph series and sent as typed batches over TCP, or posted as forms when there is no TCP
 * address. Other cases cover a dropped socket, unusable devices, replay of the recorded data.bin,
 * session expiry, the graph's controls and UploadDataTask. The checks reach private fields such as
 * deviceController, connection, tcpSocketTask and the series by name through field(), so renaming
 * those fields breaks these tests.
 */
package com.zalsanor.levrosh.activities;

import static com.zalsanor.levrosh.TestSupport.attachUsbDevice;
import static com.zalsanor.levrosh.TestSupport.bfaPacket;
import static com.zalsanor.levrosh.TestSupport.field;
import static com.zalsanor.levrosh.TestSupport.startBackend;
import static com.zalsanor.levrosh.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.zalsanor.levrosh.R;
import com.zalsanor.levrosh.core.G;
import com.zalsanor.levrosh.model.MessageType;
import com.zalsanor.levrosh.model.SessionEventType;
import com.zalsanor.levrosh.network.SocketAsyncTask;
import com.zalsanor.levrosh.network.UploadDataTask;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BioFeedbackActivityTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // startBackend has already pointed the app at the server; the G values below are what the
        // sent messages and forms are checked against.
        server = startBackend();
        G.g_UsrNum = 7;
        G.session_number = 42;
        // Long enough that only the test that lowers it sees the session expire.
        G.max_session_length = 600;
        G.g_ServerUrl = server.apiUrl();
        G.g_UploadUrl = server.baseUrl() + "/upload";
        // TCP messages go to the server's own port on loopback; tests that null communication_ip
        // get form posts instead.
        G.communication_ip = "127.0.0.1";
        G.communication_port = String.valueOf(server.tcpPort());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** Starts the screen on the attached device and plays the system's permission grant. */
    private BioFeedbackActivity usbSession(UsbDevice device) {
        BioFeedbackActivity activity = Robolectric.buildActivity(BioFeedbackActivity.class).setup().get();
        // The device was attached without permission, so access comes only from this broadcast,
        // and idling lets the activity's receiver handle it before the method returns.
        activity.sendBroadcast(new Intent("com.zalsanor.levrosh.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The device sends the packets, and the graph draws them. */
    private void send(BioFeedbackActivity activity, int count, IntFunction<byte[]> packet) throws Exception {
        // Bytes written here are what the controller reads from its bulk-in endpoint, one 40-byte
        // packet a transfer.
        UsbDeviceConnection connection = field(field(activity, "deviceController"), "connection");
        for (int i = 0; i < count; i++) {
            shadowOf(connection).writeIncomingData(packet.apply(i));
        }
        // Each packet adds one BVP point, so this waits until all of them are drawn.
        until(() -> pointsOf(activity, "bvpGraphViewSeries") == count);
    }

    private BioFeedbackActivity usbSessionOf60Packets() throws Exception {
        BioFeedbackActivity activity = usbSession(attachUsbDevice(false));
        // BVP climbs by 10 a packet, from 1500 at i 0 to 2090 at i 59; GSR and temperature climb
        // by 1, and the other values stay fixed.
        send(activity, 60, i -> bfaPacket(1500 + 10 * i, 1000 + i, 3000 + i, 2000, 2100, 900, 1200));
        return activity;
    }

    private static int pointsOf(BioFeedbackActivity activity, String series) throws Exception {
        return ((List<?>) field(field(activity, series), "values")).size();
    }

    private List<Map<String, Object>> messagesOnceThereAre(int count) throws Exception {
        until(() -> server.messages.size() >= count);
        return server.messages;
    }

    @Test
    public void usbSessionDrawsSamplesAndSendsBatchesAndEventsOverTcp() throws Exception {
        BioFeedbackActivity activity = usbSessionOf60Packets();
        assertEquals(60, pointsOf(activity, "tempGraphViewSeries"));

        // Seven messages: the start event, then six batch messages for the 60 packets, with
        // temperature third and PRES last.
        List<Map<String, Object>> messages = messagesOnceThereAre(7);
        assertEquals(SessionEventType.SESSION_STARTED, messages.get(0).get("event"));
        Map<String, Object> bvp = messages.get(1);
        assertEquals(MessageType.BVP, bvp.get("type"));
        assertEquals(7, bvp.get("user"));
        assertEquals(42, bvp.get("session"));
        assertEquals(1500, ((List<?>) bvp.get("values")).get(0));
        assertEquals(2090, ((List<?>) bvp.get("values")).get(59));
        Map<String, Object> gsr = messages.get(2);
        assertEquals(MessageType.TGSR, gsr.get("type"));
        // The 60 packets give 10 GSR values and 5 temperature values, one per 6 and one per 12
        // packets; the first GSR value, 1002, falls within the first six packets' GSR of 1000 to
        // 1005.
        assertEquals(Arrays.asList(1002, 1008, 1014, 1020, 1026, 1032, 1038, 1044, 1050, 1056), gsr.get("values"));
        assertEquals(Arrays.asList(3005.0, 3017.0, 3029.0, 3041.0, 3053.0), messages.get(3).get("values"));
        assertEquals(MessageType.TRESP, messages.get(4).get("type"));
        // The respiration batch carries the second channel, 2100, in values2.
        assertEquals(2100, ((List<?>) messages.get(4).get("values2")).get(0));
        assertEquals(MessageType.BPHEG, messages.get(5).get("type"));
        assertEquals(1200, ((List<?>) messages.get(6).get("values")).get(9));

        // Exit finishes the screen and sends SESSION_FINISHED as the eighth message.
        activity.findViewById(R.id.exit).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(SessionEventType.SESSION_FINISHED, messagesOnceThereAre(8).get(7).get("event"));
    }

    @Test
    public void aFlatBvpIsSentAsItIsRead() throws Exception {
        // after 120 samples the range is checked: 2000 and 2001 are too close to adjust it by
        BioFeedbackActivity activity = usbSession(attachUsbDevice(false));
        send(activity, 180, i -> bfaPacket(i < 120 ? 2000 : 2001, 1000, 3000, 2000, 2100, 900, 1200));

        // Index 13 is the first message of the third batch, after the start event and two batches
        // of six.
        Map<String, Object> third = messagesOnceThereAre(14).get(13);
        assertEquals(MessageType.BVP, third.get("type"));
        assertEquals(2001, ((List<?>) third.get("values")).get(0));
    }

    @Test
    public void aDroppedConnectionIsOpenedAgainForTheNextMessages() throws Exception {
        BioFeedbackActivity activity = usbSession(attachUsbDevice(false));
        // Waiting for the start event makes sure the socket exists before it is closed.
        messagesOnceThereAre(1);
        ((Socket) field(field(activity, "tcpSocketTask"), "socket")).close();

        // the first message of the batch meets the dropped connection, the rest go over a new one
        send(activity, 60, i -> bfaPacket(1500, 1000, 3000, 2000, 2100, 900, 1200));
        // With the batch's first message lost, the sixth message received is the batch's last,
        // PRES.
        assertEquals(MessageType.PRES, messagesOnceThereAre(6).get(5).get("type"));
    }

    @Test
    public void aDeviceThatIsNoSerialPortOrDoesNotOpenIsNotUsed() throws Exception {
        // A HID device with an interrupt endpoint isn't taken as a serial port, so the screen
        // shows the no-device dialog when it starts.
        attachUsbDevice(false, UsbConstants.USB_CLASS_HID, UsbConstants.USB_ENDPOINT_XFER_INT);
        Robolectric.buildActivity(BioFeedbackActivity.class).setup();
        assertEquals("No Device Connected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // A CDC data interface with an interrupt endpoint instead of a bulk one still leaves
        // bfaDevice null after the grant.
        BioFeedbackActivity activity = usbSession(attachUsbDevice(false, UsbConstants.USB_CLASS_CDC_DATA, UsbConstants.USB_ENDPOINT_XFER_INT));
        assertNull(field(field(activity, "deviceController"), "bfaDevice"));
    }

    @Test
    public void withoutTcpAddressBatchesArePostedToTheServer() throws Exception {
        G.communication_ip = null;
        usbSessionOf60Packets();

        // Without a TCP address the 60 packets become one form post.
        until(() -> server.deviceData.size() == 1);
        Map<String, String> batch = server.deviceData.get(0);
        assertEquals("7", batch.get("param1"));
        assertEquals("42", batch.get("param2"));
        assertEquals(60, batch.get("param4").length());
        // Batched values go as zero-padded five-digit numbers joined by commas: GSR in param5,
        // respiration in param6 and temperature in param7.
        assertEquals("01002,01008,01014,01020,01026,01032,01038,01044,01050,01056", batch.get("param5"));
        assertEquals("02000,02000,02000,02000,02000,02000,02000,02000,02000,02000", batch.get("param6"));
        assertEquals("03005,03017,03029,03041,03053", batch.get("param7"));
        assertTrue(server.messages.isEmpty());
    }

    @Test
    public void simulatedSessionReplaysRecordedPackets() throws Exception {
        // Packets are replayed from the data.bin asset, with no USB device attached.
        G.simulating = true;
        BioFeedbackActivity activity = Robolectric.buildActivity(BioFeedbackActivity.class).setup().get();
        // a busy main thread takes several packets a turn
        until(() -> {
            // The sleep gives the replay time between checks of the drawn count.
            Thread.sleep(100);
            return pointsOf(activity, "bvpGraphViewSeries") == 240;
        });
        byte[] recorded = new byte[240 * 40];
        try (InputStream in = activity.getAssets().open("data.bin")) {
            assertEquals(recorded.length, in.read(recorded));
        }
        List<GraphView.GraphViewData> drawn = field(field(activity, "bvpGraphViewSeries"), "values");
        for (int i = 0; i < 240; i++) {
            // BVP is the unsigned little-endian 16-bit value at bytes 8 and 9 of each 40-byte
            // packet.
            assertEquals((recorded[40 * i + 8] & 0xFF) | (recorded[40 * i + 9] & 0xFF) << 8, drawn.get(i).valueY, 0);
        }

        // 240 packets make four batches of six after the start event, 25 messages in all, the last
        // one PRES.
        List<Map<String, Object>> messages = messagesOnceThereAre(1 + 4 * 6);
        assertEquals(SessionEventType.SESSION_STARTED, messages.get(0).get("event"));
        assertEquals(MessageType.PRES, messages.get(24).get("type"));
        assertEquals(240, pointsOf(activity, "bvpGraphViewSeries"));
        activity.findViewById(R.id.exit).performClick();
        assertEquals(SessionEventType.SESSION_FINISHED, messagesOnceThereAre(26).get(25).get("event"));
    }

    @Test
    public void noDeviceShowsADialogAndTheSessionStillExpires() throws Exception {
        // With a length of 2, two seconds of the main looper's clock bring the expiry dialog and
        // the finish event.
        G.max_session_length = 2;
        ActivityController<BioFeedbackActivity> screen = Robolectric.buildActivity(BioFeedbackActivity.class).setup();
        assertEquals("No Device Connected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Session Expire", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(SessionEventType.SESSION_FINISHED, messagesOnceThereAre(2).get(1).get("event"));

        // confirmed, then left: the connection is closed
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.pause().stop().destroy();
        SocketAsyncTask socketTask = field(screen.get(), "tcpSocketTask");
        // Closing the screen lets the socket task run to its end.
        until(() -> socketTask.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void checkboxesAndRangeFieldsChangeTheGraphAndAreKept() throws Exception {
        G.communication_ip = null;
        BioFeedbackActivity activity = Robolectric.buildActivity(BioFeedbackActivity.class).setup().get();
        GraphView graph = field(activity, "graphView");
        List<GraphViewSeries> shown = field(graph, "series");
        GraphViewSeries gsr = field(activity, "gsrGraphViewSeries");
        // All seven series are on the graph at the start.
        assertEquals(7, shown.size());

        // The GSR checkbox removes its series, and a second click puts it back.
        activity.findViewById(R.id.gsr).performClick();
        assertFalse(shown.contains(gsr));
        activity.findViewById(R.id.gsr).performClick();
        assertTrue(shown.contains(gsr));

        EditText max = activity.findViewById(R.id.maxRange);
        max.setText("2500");
        max.onEditorAction(EditorInfo.IME_ACTION_DONE);
        EditText samples = activity.findViewById(R.id.sampleRange);
        samples.setText("1500");
        samples.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The range fields apply on IME done: the sample range is held to 999 on the graph and in
        // the field, while the preference keeps the 1500 typed, as checked below.
        assertEquals(2500.0, (double) field(graph, "manualMaxY"), 0);
        assertEquals(999.0, (double) field(graph, "viewportSize"), 0);
        assertEquals("999", samples.getText().toString());
        // An empty max range leaves the last maximum in place.
        max.setText("");
        max.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(2500.0, (double) field(graph, "manualMaxY"), 0);

        // A new screen reads the kept max range back into its field and its graph.
        BioFeedbackActivity next = Robolectric.buildActivity(BioFeedbackActivity.class).setup().get();
        assertEquals("2500", ((EditText) next.findViewById(R.id.maxRange)).getText().toString());
        assertEquals(2500.0, (double) field(field(next, "graphView"), "manualMaxY"), 0);
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("1500", app.getSharedPreferences(app.getString(R.string.app_name), 0).getString("samplescount", null));
    }

    @Test
    public void uploadDataTaskPostsItsListToTheUploadUrl() throws Exception {
        // UploadDataTask posts its pairs as a form to G.g_UploadUrl, which setUp points at the
        // server's /upload.
        new UploadDataTask().execute(Arrays.asList(new BasicNameValuePair("param1", "7"), new BasicNameValuePair("note", "a b")));

        until(() -> server.uploadForms.size() == 1);
        assertEquals("a b", server.uploadForms.get(0).get("note"));
    }
}
